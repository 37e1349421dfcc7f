/*
 * Enable action on top of RestApiStatusConvert. Its only decisions are the ENABLE operation type
 * and EnableRestApiService as the filter-based service interface that the parent's hooks ask for.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.EnableRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class RestApiEnable extends RestApiStatusConvert {

    public RestApiEnable(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    protected OperationType getOpType() {
        return OperationType.ENABLE;
    }

    /**
     * Only the service interface is returned; no implementation is created in this class.
     */
    @Override
    protected Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass() {
        return EnableRestApiService.class;
    }
}
