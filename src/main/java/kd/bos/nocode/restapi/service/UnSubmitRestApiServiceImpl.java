/*
 * Serves the REST un-submit request with a single call to the status change inherited from
 * StatusServiceSupport.
 */
package kd.bos.nocode.restapi.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.UnSubmitRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public class UnSubmitRestApiServiceImpl extends StatusServiceSupport implements UnSubmitRestApiService {

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestBaseFilterParam param) {
        // Passes the bill status field with codes "B" then "A", plus a localized text (resource
        // key UnSubmitRestApiServiceImpl_0) saying only submitted bills can be withdrawn.
        return change(param, BILL_STATUS, "B", "A", ResManager.loadKDString("只有已提交的单据才能撤销", "UnSubmitRestApiServiceImpl_0",
                "bos-nocode-core"));
    }
}
