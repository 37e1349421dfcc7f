/*
 * Runs a list of operations against the same form in one request. invoke walks the list in order
 * and builds a sub-request for each item with subRequest. It runs each one through RestApiExecute
 * and flattens the outcome into status, errorCode, message and data. A failing item is recorded
 * and the loop goes on; if any item failed, the whole response becomes an error that names the
 * failing positions.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.result.ResultProcessUtil;
import kd.bos.nocode.restapi.servlet.utils.RestApiExceptionUtil;

/**
 * 批量操作：data 为请求表单上操作的列表，每项 {op: 操作码, data / ids: 该操作的参数}，
 * 依次执行，各自的结果（status、errorCode、message、data，与单独请求时相同）按顺序保留；一项失败不影响其它项。
 */
public class RestApiBatch extends AbstractEntryRestApiOperation<List<Map<String, Object>>> {

    public RestApiBatch(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // The request is refused before invoke when dataPair's key is false, the case the message
        // describes as data not being a list of operations.
        if (!dataPair.getKey()) {
            throw new RestApiException(ResManager.loadKDString("批量操作的 data 应为操作的列表", "RestApiBatch_0",
                    "bos-nocode-core"));
        }
    }

    @Override
    public RestApiServiceData<List<Map<String, Object>>> invoke() {
        long start = System.currentTimeMillis();
        List<Map<String, Object>> results = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Map<String, Object> item : dataPair.getValue()) {
            Map<String, Object> itemResult = new LinkedHashMap<>();
            itemResult.put("op", item.get("op"));
            try {
                RestApiRequest<Map<String, Object>> sub = subRequest(item);
                RestApiResult subResult = new RestApiResult();
                ResultProcessUtil.setResult(RestApiExecute.execute(sub), subResult);
                itemResult.put("status", subResult.isStatus());
                itemResult.put("errorCode", subResult.getErrorCode());
                itemResult.put("message", subResult.getMessage());
                itemResult.put("data", subResult.getData());
            } catch (RuntimeException e) {
                itemResult.put("status", false);
                itemResult.put("errorCode", String.valueOf(RestApiExceptionUtil.getHttpStatus(e)));
                itemResult.put("message", RestApiExceptionUtil.getExceptionMessage(e));
            }
            // Any errorCode other than OK's status code counts as a failure, whether it came from
            // the sub-result or from the catch block.
            if (!RestApiErrorCode.OK.getStatusCode().equals(itemResult.get("errorCode"))) {
                // results.size() + 1 is this item's 1-based position, because the item is not
                // added yet; a failure at the second item reads 第2项：<message>.
                failed.add(ResManager.loadKDString("第%1$s项：%2$s", "RestApiBatch_2", "bos-nocode-core",
                        results.size() + 1, itemResult.get("message")));
            }
            results.add(itemResult);
        }
        RestApiServiceData<List<Map<String, Object>>> data = RestApiServiceData.ofTrue(results,
                System.currentTimeMillis() - start);
        // On partial failure, data still keeps every item's result, but the overall status turns
        // false with the ERROR code and the messages joined by ；.
        if (!failed.isEmpty()) {
            data.setStatus(false);
            data.setErrorCode(RestApiErrorCode.ERROR.getStatusCode());
            data.setMessage(String.join("；", failed));
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private RestApiRequest<Map<String, Object>> subRequest(Map<String, Object> item) {
        OperationType type = OperationType.fromOp(String.valueOf(item.get("op")));
        // BATCH is refused, so a batch cannot nest another batch.
        if (type == null || type == OperationType.BATCH) {
            throw new RestApiException(ResManager.loadKDString("不支持批量中的操作 %1$s", "RestApiBatch_1",
                    "bos-nocode-core", item.get("op")));
        }
        RestApiRequest<Map<String, Object>> sub = new RestApiRequest<>();
        sub.setUrl(request.getUrl());
        sub.setHttpMethod(request.getHttpMethod());
        sub.setApiVersion(request.getApiVersion());
        sub.setAppNumber(request.getAppNumber());
        sub.setFormId(request.getFormId());
        sub.setOperationType(type);
        // The whole item, including its op and ids keys, is copied to become the sub-request's
        // data.
        sub.setData(new HashMap<>(item));
        Object ids = item.get("ids");
        sub.setIds(ids instanceof List ? new ArrayList<>((List<Object>) ids) : null);
        // The query string map is copied for each item, so one sub-operation changing it does not
        // affect the next.
        sub.setHttpQueryString(new HashMap<>(request.getHttpQueryString()));
        sub.setRequestHeaders(request.getRequestHeaders());
        return sub;
    }
}
