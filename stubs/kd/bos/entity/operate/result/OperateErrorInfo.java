package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for the platform's OperateErrorInfo: an error of an operation, with its level and bill key. */
public class OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private String title;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String title, String message, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
