/*
 * Disable action built on RestApiStatusConvert. It fills the parent's two hooks with the DISABLE
 * operation type and DisableRestApiService, the filter-based service interface for that step.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.DisableRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class RestApiDisable extends RestApiStatusConvert {

    public RestApiDisable(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    protected OperationType getOpType() {
        return OperationType.DISABLE;
    }

    /**
     * The class returned here and the type from getOpType name the same action.
     */
    @Override
    protected Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass() {
        return DisableRestApiService.class;
    }
}
