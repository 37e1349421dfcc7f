/*
 * Adds no fields or methods to RestApiParam; the constructor passes the request straight up.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * 按 ids 或过滤条件选出单据的操作参数
 */
public class RestBaseFilterParam extends RestApiParam {
    public RestBaseFilterParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
