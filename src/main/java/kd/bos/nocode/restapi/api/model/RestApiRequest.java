/*
 * Holds everything known about one incoming call: the raw URL and HTTP method, the version, app
 * number, form id and operation parsed from it, any record ids, the typed body and the
 * query-string and header maps. It is a plain mutable holder, so fields can be set in any order
 * and are read back unchanged. RestApiParam copies the version, app number and form id from it at
 * construction, so setter calls made here afterwards do not reach a param already built.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.OperationType;

/**
 * 一次接口请求：URL 解析出的版本、应用、表单与操作，查询串、请求头与请求体
 */
public class RestApiRequest<T> {
    private String url;
    private HttpMethod httpMethod;
    private ApiVersion apiVersion;
    private String appNumber;
    private String formId;
    private OperationType operationType;
    /**
     * Null until set; unlike the two maps below, it has no empty default.
     */
    private List<Object> ids;
    /**
     * Body of type T; every param class here uses a map of field name to value.
     */
    private T data;
    /**
     * Starts as an empty map so lookups work without a null check, though the setter can still
     * replace it with null.
     */
    private Map<String, String> httpQueryString = new HashMap<>();
    /**
     * Starts empty for the same reason as the query-string map.
     */
    private Map<String, String> requestHeaders = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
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

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    public void setHttpQueryString(Map<String, String> httpQueryString) {
        this.httpQueryString = httpQueryString;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
