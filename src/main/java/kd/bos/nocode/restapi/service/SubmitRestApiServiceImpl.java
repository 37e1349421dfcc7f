/*
 * Submits records by moving billstatus from "A" to "B" through the shared status change, refusing
 * records in any other state.
 */
package kd.bos.nocode.restapi.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.SubmitRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public class SubmitRestApiServiceImpl extends StatusServiceSupport implements SubmitRestApiService {

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestBaseFilterParam param) {
        // Records already at "B" or "C" get the refusal message, and only those at "A" are saved.
        return change(param, BILL_STATUS, "A", "B", ResManager.loadKDString("只有暂存的单据才能提交", "SubmitRestApiServiceImpl_0",
                "bos-nocode-core"));
    }
}
