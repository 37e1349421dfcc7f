/*
 * Audit action built on RestApiStatusConvert. It only fills the parent's two hooks: the AUDIT
 * operation type and AuditRestApiService as the service interface.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.AuditRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class RestApiAudit extends RestApiStatusConvert {

    public RestApiAudit(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    protected OperationType getOpType() {
        return OperationType.AUDIT;
    }

    /**
     * Only the interface type is returned; no implementation is created in this class.
     */
    @Override
    protected Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass() {
        return AuditRestApiService.class;
    }
}
