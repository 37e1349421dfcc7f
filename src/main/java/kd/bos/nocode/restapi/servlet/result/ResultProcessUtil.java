/*
 * Turns a REST service outcome into the HTTP reply held in RestApiContext. processResult copies
 * the service's response headers, data, status code, error code, message, model time cost and
 * trace id into the shared context result. It then hands that result to a handler chosen from the
 * Accept and Content-Type headers. setResult derives the error code and message, and getMessage
 * summarises the failed records of a filter result for it. processException lets the exception
 * utility handle the stored exception first, then runs the same output step with no service data.
 */
package kd.bos.nocode.restapi.servlet.result;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.ParameterHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.restapi.servlet.utils.ApiUtil;
import kd.bos.nocode.restapi.servlet.utils.RestApiExceptionUtil;

import org.apache.commons.lang3.StringUtils;

public class ResultProcessUtil {
    private ResultProcessUtil(){}

    /**
     * Picks the stream handler when the Accept header asks for application/octet-stream, and the
     * JSON handler in every other case, whatever Content-Type is given.
     */
    public static void processResultHandler(String contextType, Object resultData, HttpServletResponse resp) {
        ResultHandler resultHandler = new JsonResultHandler();

        if (ApiUtil.isAcceptType("application/octet-stream")) {
            resultHandler = new StreamResultHandler();
        }else if (ApiUtil.isContentType("application/json", contextType)) {
            resultHandler = new JsonResultHandler();
        }
        resultHandler.handleResult(resultData, resp);
    }

    public static void processResult(RestApiServiceData<RestApiServiceResult>  apiServiceData, HttpServletRequest req) {
        Map<String, String> respHeaders = null;
        // With no service data or no response, as when processException passes null, only the
        // output step below runs and the context result is written as it already stands.
        if(apiServiceData != null && apiServiceData.getResponse() != null){
            respHeaders = apiServiceData.getResponse().getResponseHeaders();
            ParameterHelper.setResponseHeaders(RestApiContext.getResponse(),respHeaders);
            //设置context和最终返回结果
            setResult(apiServiceData, RestApiContext.getResult());
            RestApiContext.getContext().setModelTimeCost(apiServiceData.getModelTimeCost());
            //当前状态码未表示错误时，使用服务返回的状态码
            if(ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode()){
                int httpStatus = apiServiceData.getResponse().getHttpStatus();
                ApiStreamUtil.sendStatus(httpStatus);
            }
            RestApiContext.getResult().setTraceId(RequestContext.get().getTraceId());
        }

        // Without a request the content type is empty, which still ends in the JSON handler unless
        // octet-stream is accepted.
        String contextType = RestApiContext.getRequest() == null ?"":RestApiContext.getRequest().getHeader("Content-Type");
        processResultHandler(contextType, RestApiContext.getResult(), RestApiContext.getResponse());
    }

    /**
     * Sets data, status, errorCode and message of the result from the service outcome; a request
     * sent alone and each item of a batch get them here.
     */
    public static void setResult(RestApiServiceData<?> apiServiceData, RestApiResult contextResult) {
        Object data = apiServiceData.getResponse().getData();
        contextResult.setData(data);
        contextResult.setStatus(apiServiceData.isStatus());

        String errorCode = apiServiceData.getErrorCode();
        String message = apiServiceData.getMessage();
        // A call reported as successful can still be an error: when getMessage returns a non-blank
        // summary, the code becomes ERROR with that summary as the message; otherwise the code is
        // OK and the message is that blank text.
        if (apiServiceData.isStatus()) {
            errorCode = RestApiErrorCode.OK.getStatusCode();
            message = getMessage(data);
            if (StringUtils.isNotBlank(message)) errorCode = RestApiErrorCode.ERROR.getStatusCode();
        }
        // A failed call without its own error code gets the generic error code, and a message
        // built from the data when the data gives one.
        if(!apiServiceData.isStatus() && StringUtil.isEmpty(errorCode)){
            errorCode = RestApiErrorCode.ERROR.getStatusCode();
            message = StringUtils.defaultIfBlank(getMessage(data), message);
        }
        contextResult.setErrorCode(errorCode);//如果STATUS return false,generally code setting not zero
        // The stack trace fills in a message only for a failed call whose message is still null.
        if(!apiServiceData.isStatus() && apiServiceData.getStack() != null){
            String stackMsg = RestApiExceptionUtil.getExceptionMessage(apiServiceData.getStack());
            if(message==null) message = "Error occurred,Reason:" + stackMsg;
        }
        contextResult.setMessage(message);
    }

    /**
     * Summarises the failed items of a filter result, returning "" for any other data or for a
     * null or empty item list. Each item whose bill status is false gives one part, and the parts
     * are joined with "；". For a non-zero bill index, trailing "。" marks are stripped from each
     * error, the errors are joined with "，" and put into the localized record-number template;
     * index 0 only joins its errors with "，". Example: index 2 with errors "A。" and "B" fills the
     * template with 2 and "A，B".
     */
    private static String getMessage(Object data) {
        if(data instanceof RestBaseFilterResult) {
            List<RestBaseFilterItemData> result = ((RestBaseFilterResult) data).getResult();
            if(result == null || result.isEmpty()) return "";
            return result.stream().filter(r -> !r.isBillStatus()).map(r -> {
                if (r.getBillIndex() != 0) {
                    List<String> errors = r.getErrors();
                    String errorMessage = errors.stream().map(e-> e.replaceAll("。*$","")).collect(Collectors.joining("，"));
                    return ResManager.loadKDString("第%1$s条表单记录：%2$s", "ResultProcessUtil_1", "bos-nocode-core", r.getBillIndex(), errorMessage);
                }
                return String.join("，", r.getErrors());
            }).collect(Collectors.joining( "；"));
        }
        return "";
    }

    /**
     * Used after a failure is stored in the context: the exception utility handles it, then
     * processResult with null service data writes the context result.
     */
    public static void processException(HttpServletRequest req) {
        Throwable exception = RestApiContext.getContext().getException();
        RestApiExceptionUtil.handleException(exception,req);
        processResult(null,req);
    }
}
