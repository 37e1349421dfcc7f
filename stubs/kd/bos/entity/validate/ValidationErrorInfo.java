package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the platform's ValidationErrorInfo: a validation error on one row of a bill. */
public class ValidationErrorInfo extends OperateErrorInfo {
    private final String entityKey;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, title, message, level, pkValue);
        this.entityKey = entityKey;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
