/*
 * Serves the REST un-audit request with a single call to the status change inherited from
 * StatusServiceSupport.
 */
package kd.bos.nocode.restapi.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.UnAuditRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public class UnAuditRestApiServiceImpl extends StatusServiceSupport implements UnAuditRestApiService {

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestBaseFilterParam param) {
        // Passes the bill status field with codes "C" then "A", plus a localized text (resource
        // key UnAuditRestApiServiceImpl_0) saying only audited bills can be unaudited.
        return change(param, BILL_STATUS, "C", "A", ResManager.loadKDString("只有已审核的单据才能反审核", "UnAuditRestApiServiceImpl_0",
                "bos-nocode-core"));
    }
}
