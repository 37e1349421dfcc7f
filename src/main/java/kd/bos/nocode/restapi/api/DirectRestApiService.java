/*
 * Takes a RestApiParam and returns void, so callers receive no result object.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiParam;

/**
 * 直连服务：自行把结果写入当前响应，不经过统一的结果处理
 */
public interface DirectRestApiService {
    void execute(RestApiParam param);
}
