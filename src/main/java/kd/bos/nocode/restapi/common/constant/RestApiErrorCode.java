/*
 * Gives the error-code texts sent to clients: "0" for success, "1" for a generic failure, and
 * "400" and "500" as text.
 */
package kd.bos.nocode.restapi.common.constant;

public enum RestApiErrorCode {
    OK("0"),
    ERROR("1"),
    BAD_REQUEST("400"),
    SERVER_ERROR("500");

    private final String statusCode;

    RestApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
