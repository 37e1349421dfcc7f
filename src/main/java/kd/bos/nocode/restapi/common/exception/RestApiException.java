/*
 * Carries a message and an HTTP status for request-level failures.
 */
package kd.bos.nocode.restapi.common.exception;

import kd.bos.nocode.restapi.common.constant.HttpStatus;

/**
 * 接口调用的业务异常，以 HTTP 400 返回
 */
public class RestApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the (int, String) constructor changes this default.
     */
    private int httpStatus = HttpStatus.BAD_REQUEST.getStatusCode();

    public RestApiException(String message) {
        super(message);
    }

    public RestApiException(String message, Object... args) {
        // Formats only when arguments are actually given, so a message containing % is passed
        // through as is when none are.
        super(args == null || args.length == 0 ? message : String.format(message, args));
    }

    public RestApiException(Throwable cause) {
        // Uses the cause's message as its own, and that message can be null.
        super(cause.getMessage(), cause);
    }

    public RestApiException(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
