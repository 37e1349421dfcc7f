package kd.bos.entity.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's ValidateContext: what the validators of one operation run on. */
public class ValidateContext {
    private final List<Map<String, Object>> validations;
    private final String entityNumber;
    private final String operateKey;
    private final ExtendedDataEntitySet extendedDataEntitySet;
    private ValidateResultCollection validateResults;
    private MainEntityType billEntityType;
    private MainEntityType subEntityType;
    private String validatePrefix;
    private Map<String, Object> operateMetaMap;
    private OperateOption option;

    public ValidateContext(List<Map<String, Object>> validations, String entityNumber, String operateKey,
            ExtendedDataEntitySet extendedDataEntitySet) {
        this.validations = validations;
        this.entityNumber = entityNumber;
        this.operateKey = operateKey;
        this.extendedDataEntitySet = extendedDataEntitySet;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public ExtendedDataEntitySet getExtendedDataEntitySet() {
        return extendedDataEntitySet;
    }

    public void setValidateResults(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void setSubEntityType(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public void setValidatePrefix(String validatePrefix) {
        this.validatePrefix = validatePrefix;
    }

    public void setOperateMetaMap(Map<String, Object> operateMetaMap) {
        this.operateMetaMap = operateMetaMap;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
