/*
 * Fixes the filter-service contract to RestBaseFilterParam in and RestBaseFilterResult out, adding
 * no methods of its own.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

public interface UnAuditRestApiService extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult> {
}
