package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

/** Stand-in for the platform's OperationResult: success (false until set), message, saved keys and errors of an operation. */
public class OperationResult {
    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult == null ? new ValidateResultCollection() : validateResult;
    }

    /** Errors added to the result, then those of its validators. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
