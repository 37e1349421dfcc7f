/*
 * Wraps a service outcome: a status, an error code and message, a throwable, the time spent and
 * the response. ofTrue is the success path, setting status true, wrapping the data in a
 * RestApiServiceResult with its default HTTP status, and storing the elapsed time. Failure is
 * expressed afterwards through setters on the same object, as BillDataHelper.saveResult does, so
 * the response data stays present even when status is false.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 服务调用的结果，T 为响应数据的类型
 */
public class RestApiServiceData<T> {
    private boolean status;
    private String errorCode;
    private String message;
    private Throwable stack;
    /**
     * BillDataHelper.saveResult fills this with System.currentTimeMillis() minus a start value, so
     * it is in milliseconds there.
     */
    private long modelTimeCost;
    private RestApiServiceResult response;

    public static <T> RestApiServiceData<T> ofTrue(T data, long modelTimeCost) {
        RestApiServiceData<T> result = new RestApiServiceData<>();
        result.status = true;
        result.response = new RestApiServiceResult(data);
        result.modelTimeCost = modelTimeCost;
        return result;
    }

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

    public Throwable getStack() {
        return stack;
    }

    public long getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(long modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    public RestApiServiceResult getResponse() {
        return response;
    }
}
