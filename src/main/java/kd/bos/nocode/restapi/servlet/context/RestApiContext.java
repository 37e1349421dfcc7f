/*
 * Holds the state of one REST call for the current thread: the servlet request and response, the
 * URL, and a result object created empty with the context. It also holds values filled in later:
 * the HTTP method, the exception, the model time cost and the parsed request. A caller binds the
 * context with set, and code on the same thread reads it through the static getters, which return
 * null when nothing is bound. close must run when the call ends, or a later call on the same
 * thread would still see this context.
 */
package kd.bos.nocode.restapi.servlet.context;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.result.RestApiResult;

/**
 * 当前线程上的一次接口调用：servlet 请求与响应、解析出的请求、最终结果与异常
 */
public class RestApiContext {
    /**
     * One context per thread. Nothing is inherited by threads the call starts, so their static
     * getters return null.
     */
    private static final ThreadLocal<RestApiContext> CURRENT = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String apiUrl;
    /**
     * The result is final and is created here, so every getResult call on the thread returns the
     * same object. RestApiExceptionUtil writes its failure fields into this object.
     */
    private final RestApiResult result = new RestApiResult();
    private HttpMethod method;
    private Throwable exception;
    private long modelTimeCost;
    private RestApiRequest<Map<String, Object>> restApiRequest;

    public RestApiContext(HttpServletRequest request, HttpServletResponse response, String apiUrl) {
        this.request = request;
        this.response = response;
        this.apiUrl = apiUrl;
    }

    public static void set(RestApiContext context) {
        CURRENT.set(context);
    }

    public static RestApiContext getContext() {
        return CURRENT.get();
    }

    public static void close() {
        // After this, every static getter returns null until set is called again.
        CURRENT.remove();
    }

    public static HttpServletRequest getRequest() {
        RestApiContext ctx = CURRENT.get();
        // Returns null when no context is bound; ApiStreamUtil and ApiUtil treat that as having no
        // request or response.
        return ctx == null ? null : ctx.request;
    }

    public static HttpServletResponse getResponse() {
        RestApiContext ctx = CURRENT.get();
        return ctx == null ? null : ctx.response;
    }

    public static RestApiResult getResult() {
        RestApiContext ctx = CURRENT.get();
        return ctx == null ? null : ctx.result;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public long getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    public RestApiRequest<Map<String, Object>> getRestApiRequest() {
        return restApiRequest;
    }

    public void setRestApiRequest(RestApiRequest<Map<String, Object>> restApiRequest) {
        this.restApiRequest = restApiRequest;
    }
}
