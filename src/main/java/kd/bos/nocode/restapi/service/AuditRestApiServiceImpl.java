/*
 * Implements the audit service by handing everything to the inherited status-change support with
 * fixed arguments.
 */
package kd.bos.nocode.restapi.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.AuditRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public class AuditRestApiServiceImpl extends StatusServiceSupport implements AuditRestApiService {

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestBaseFilterParam param) {
        // Passes the status field, the codes B and C, and a localised message saying only
        // submitted bills can be audited to the inherited change method.
        return change(param, BILL_STATUS, "B", "C", ResManager.loadKDString("只有已提交的单据才能审核", "AuditRestApiServiceImpl_0",
                "bos-nocode-core"));
    }
}
