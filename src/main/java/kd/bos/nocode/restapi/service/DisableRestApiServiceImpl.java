/*
 * Disables records by moving the enable field from "1" to "0" through the shared status change,
 * refusing any record whose current value is not "1".
 */
package kd.bos.nocode.restapi.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.DisableRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public class DisableRestApiServiceImpl extends StatusServiceSupport implements DisableRestApiService {

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestBaseFilterParam param) {
        // A boolean enable field also works here, because the comparison in change turns true into
        // "1" and false into "0".
        return change(param, ENABLE, "1", "0", ResManager.loadKDString("只有已启用的数据才能禁用", "DisableRestApiServiceImpl_0",
                "bos-nocode-core"));
    }
}
