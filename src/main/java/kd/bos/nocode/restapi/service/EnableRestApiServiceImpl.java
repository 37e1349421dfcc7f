/*
 * Enables records by moving the enable field from "0" to "1" through the shared status change,
 * refusing any record whose current value is not "0".
 */
package kd.bos.nocode.restapi.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.EnableRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public class EnableRestApiServiceImpl extends StatusServiceSupport implements EnableRestApiService {

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestBaseFilterParam param) {
        // A null enable value becomes "" in the comparison, so such a record is refused rather
        // than enabled.
        return change(param, ENABLE, "0", "1", ResManager.loadKDString("只有已禁用的数据才能启用", "EnableRestApiServiceImpl_0",
                "bos-nocode-core"));
    }
}
