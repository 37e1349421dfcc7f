/*
 * Service contract that turns one list-query parameter set into a wrapped page result of rows, a
 * total count and paging.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 列表查询服务
 */
public interface QueryRestApiService {
    RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param);
}
