/*
 * Serves tree-shaped queries. The constructor reads tree_deep from the query string into treeDeep,
 * and invoke builds a RestApiTreeQueryParam from the request, version, app number, form id and
 * that depth. invoke then dispatches it to the service named TreeQueryRestApiService through
 * DispatchApiServiceHelper.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 单据树形查询
 */
public class RestApiTreeQuery extends AbstractEntryRestApiOperation<RestApiTreeQueryResult> {
    // 树深，默认0，最大层数
    private final Integer treeDeep;

    /**
     * A missing tree_deep gives 0. A value DataUtil.toInt cannot convert, or anything below -1, throws
     * RestApiException during construction. That leaves -1, 0 and positive integers as the only
     * depths passed on. Because the field is final, every branch either assigns it once or throws.
     */
    public RestApiTreeQuery(RestApiRequest<Map<String, Object>> request) {
        super(request);
        Map<String, String> httpQueryString = request.getHttpQueryString();
        // Read from the raw query-string map, so the parameter name must be exactly "tree_deep".
        Object treeDeepParam = httpQueryString.get("tree_deep");
        if (Objects.nonNull(treeDeepParam)) {
            try {
                treeDeep = DataUtil.toInt(treeDeepParam);
            } catch (Exception e) {
                // 树深度treeDeep必须是整数
                throw new RestApiException(ResManager.loadKDString("树深度treeDeep必须是整数",
                        "RestApiTreeQuery_0", "bos-nocode-core"));
            }
            // The boundary is inclusive: tree_deep=-1 is kept, while -2 is rejected.
            if (treeDeep < -1) {
                // 树深度treeDeep必须是大于等于-1的整数
                throw new RestApiException(ResManager.loadKDString("树深度treeDeep必须是大于等于-1的整数",
                        "RestApiTreeQuery_1", "bos-nocode-core"));
            }
        } else {
            // Applied only when the parameter is absent; an explicit "0" takes the branch above
            // and also yields 0.
            treeDeep = 0;
        }
    }

    @Override
    public RestApiServiceData<RestApiTreeQueryResult> invoke() {

        RestApiTreeQueryParam restApiTreeQueryParam = new RestApiTreeQueryParam(request);
        restApiTreeQueryParam.setApiVersion(request.getApiVersion());
        restApiTreeQueryParam.setAppNumber(request.getAppNumber());
        restApiTreeQueryParam.setFormId(request.getFormId());
        // Never null here, because the constructor either assigns treeDeep on every path or
        // throws.
        restApiTreeQueryParam.setTreeDeep(treeDeep);
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(TreeQueryRestApiService.class.getSimpleName(), restApiTreeQueryParam);
    }

}
