/*
 * Shapes the final client reply: a success flag, an error code and message, the data payload and a
 * trace id. All five fields are independent mutable properties with only Java's defaults, so
 * status reads false until it is set.
 */
package kd.bos.nocode.restapi.common.result;

/**
 * 接口最终返回给客户端的结果
 */
public class RestApiResult {
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;
    private String traceId;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
