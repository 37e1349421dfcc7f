/*
 * Wraps a request as the argument to a service call, keeping the request itself and separate
 * copies of its version, app number and form id. The copies are taken once in the constructor and
 * can then be changed through setters without touching the request, so after a setter call the
 * getters here and the request's getters may disagree.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.ApiVersion;

/**
 * 传给接口服务的参数
 */
public class RestApiParam {
    private final RestApiRequest<Map<String, Object>> request;
    private ApiVersion apiVersion;
    private String appNumber;
    private String formId;

    public RestApiParam(RestApiRequest<Map<String, Object>> request) {
        this.request = request;
        // A null request is allowed; the three copied fields then stay null until set.
        if (request != null) {
            this.apiVersion = request.getApiVersion();
            this.appNumber = request.getAppNumber();
            this.formId = request.getFormId();
        }
    }

    public RestApiRequest<Map<String, Object>> getRequest() {
        return request;
    }

    public ApiVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(ApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
