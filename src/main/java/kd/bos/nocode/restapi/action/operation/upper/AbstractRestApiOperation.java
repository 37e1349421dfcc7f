/*
 * Holds the parsed state shared by REST API operations: the request, its data map, and the rows to
 * act on. The constructor stores the request, puts an empty map in place of null data, and then
 * calls initData. initData turns the "data" entry into a pair of a batch flag and a row list.
 * Because initData runs inside this constructor, an override in a subclass runs before that
 * subclass's own field initialisers.
 */
package kd.bos.nocode.restapi.action.operation.upper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;

/**
 * @ClassName AbstractRestApiOperation
 * @Description RestApi Operation 实现的抽象类
 */
public abstract class AbstractRestApiOperation<T> implements RestApiOperation<T> {

    /**
     * Never null after construction, because null request data becomes an immutable empty map.
     */
    protected Map<String, Object> requestData;

    protected RestApiRequest<Map<String, Object>> request;

    /**
     * The key is true only when "data" was a List; the value holds the rows to process and is
     * empty when there is nothing to do.
     */
    protected Pair<Boolean, List<Map<String, Object>>> dataPair;

    protected AbstractRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        this.request = request;
        this.requestData = request.getData() == null ? Collections.emptyMap() : request.getData();
        this.dataPair = initData();
    }

    /**
     * 初始化操作数据
     */
    protected Pair<Boolean, List<Map<String, Object>>> initData() {
        // A missing "data" key is not an error; it gives a non-batch, empty pair.
        if (!requestData.containsKey("data")) {
            return new Pair<>(false, Collections.emptyList());
        }
        // A "data" key whose value is null fails both instanceof checks below and ends in the type
        // error.
        final Object obj = requestData.get("data");
        // 单条
        if (obj instanceof Map) {
            final Map<String, Object> map = (Map)obj;
            // An empty single map is treated like a missing key rather than rejected, unlike an
            // empty list.
            if (map.isEmpty()) {
                return new Pair<>(false, Collections.emptyList());
            }
            // A single map becomes a one-row list, so callers handle both shapes the same way.
            return new Pair<>(false, Collections.singletonList(map));
        }
        // 批量
        if (obj instanceof List) {
            // The cast is unchecked; only null and empty elements are rejected below.
            final List<Map<String, Object>> list = (List)obj;
            if (list.isEmpty()) {
                throw new RestApiException(
                        ResManager.loadKDString("请求参数 data 数据为空", "AbstractRestApiOperation_0",
                                "bos-nocode-core"));
            }
            // One null or empty element rejects the whole batch before any row is processed.
            if (list.stream().anyMatch(it -> it == null || it.isEmpty())) {
                throw new RestApiException(
                        ResManager.loadKDString("请求参数 data 中存在空数据", "AbstractRestApiOperation_1",
                                "bos-nocode-core"));
            }
            return new Pair<>(true, list);
        }
        // Reached for any other value type, such as a string or a number.
        throw new RestApiException(
                ResManager.loadKDString("data 参数类型为 Map 或 List<Map> ", "AbstractRestApiOperation_2",
                        "bos-nocode-core"));
    }

}
