/*
 * Turns a thrown exception into the failure form of the current thread's RestApiResult and into
 * the response's HTTP status. Reflection wrappers are peeled off first, so the status and the
 * message come from the underlying cause.
 */
package kd.bos.nocode.restapi.servlet.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

/**
 * 把异常变成错误结果：业务异常为 400（或其自带的状态），其它为 500
 */
public class RestApiExceptionUtil {
    private RestApiExceptionUtil() {
    }

    public static void handleException(Throwable exception, HttpServletRequest req) {
        Throwable e = unwrap(exception);
        int status = getHttpStatus(e);
        // The error code is the status as text; for example, an IllegalArgumentException gives
        // "400".
        String errorCode = String.valueOf(status);
        RestApiResult result = RestApiContext.getResult();
        // With no context bound, only the status is attempted, and sendStatus also does nothing
        // without a response.
        if (result != null) {
            result.setStatus(false);
            result.setErrorCode(errorCode);
            result.setMessage(getExceptionMessage(e));
            // Data is cleared so that a partly filled result is not returned together with the
            // error.
            result.setData(null);
            result.setTraceId(RequestContext.get().getTraceId());
        }
        ApiStreamUtil.sendStatus(status);
    }

    /** 异常的 HTTP 状态，也是其错误码 */
    public static int getHttpStatus(Throwable exception) {
        Throwable e = unwrap(exception);
        if (e instanceof RestApiException) {
            return ((RestApiException) e).getHttpStatus();
        }
        // A RestApiException supplies its own status first. A KDBizException or an
        // IllegalArgumentException maps to 400. Anything else, including null, maps to 500.
        return (e instanceof KDBizException || e instanceof IllegalArgumentException ? HttpStatus.BAD_REQUEST
                : HttpStatus.INTERNAL_SERVER_ERROR).getStatusCode();
    }

    /** 异常的信息，没有时用类名 */
    public static String getExceptionMessage(Throwable exception) {
        Throwable e = unwrap(exception);
        if (e == null) {
            return null;
        }
        // With no message, the class name is used; for example, a bare NullPointerException gives
        // "java.lang.NullPointerException".
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }

    private static Throwable unwrap(Throwable e) {
        // Loops through nested wrappers. A wrapper whose cause is null is returned as it is.
        while ((e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException)
                && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
