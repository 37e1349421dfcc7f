/*
 * Generic service that takes a parameter of type P and returns service data carrying R.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 对选出的单据执行一个操作的服务
 */
public interface BaseFilterRestApiService<P extends RestApiParam, R> {
    RestApiServiceData<R> execute(P param);
}
