/*
 * Service contract that turns a tree-query parameter set, which carries a depth, into a wrapped
 * result of root rows whose children sit inside each row.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;

/**
 * 树形查询服务
 */
public interface TreeQueryRestApiService {
    RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param);
}
