package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the platform's ValidateResult: the errors one validator found. */
public class ValidateResult {
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
