/*
 * Holds a service response payload, an HTTP status and an initially empty, mutable header map;
 * there is no header setter, so callers fill the map through getResponseHeaders.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.common.constant.HttpStatus;

/**
 * 服务的响应：数据、HTTP 状态与要写回的响应头
 */
public class RestApiServiceResult {
    private Object data;
    /**
     * Defaults to 200, so only other outcomes need setHttpStatus.
     */
    private int httpStatus = HttpStatus.OK.getStatusCode();
    private Map<String, String> responseHeaders = new HashMap<>();

    public RestApiServiceResult() {
    }

    public RestApiServiceResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
