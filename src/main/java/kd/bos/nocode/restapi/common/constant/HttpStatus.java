/*
 * Names the HTTP statuses used in responses, each with its numeric code, e.g. NOT_FOUND gives 404.
 */
package kd.bos.nocode.restapi.common.constant;

public enum HttpStatus {
    OK(200),
    BAD_REQUEST(400),
    NOT_FOUND(404),
    INTERNAL_SERVER_ERROR(500);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
