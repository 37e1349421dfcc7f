package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the platform's ValidateResultCollection: the failed validator results of an operation. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String operationName, ValidateResult result) {
        if (!result.isSuccess() && !validateErrors.contains(result)) {
            validateErrors.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
