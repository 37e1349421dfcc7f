/*
 * Keeps the start and end parts of the range as custom properties. The key of each part can only
 * be set here, while the name of each part can be both set and read.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 日期范围字段：开始、结束日期各占一个属性（StartDateFieldKey / EndDateFieldKey）和一个列。
 */
public class NoCodeDateRangeField extends Field<NoCodeDateRangeField> {

    public void setStartDateFieldKey(String key) {
        getCustomProperties().put("StartDateFieldKey", key);
    }

    public void setEndDateFieldKey(String key) {
        getCustomProperties().put("EndDateFieldKey", key);
    }

    public String getStartDateFieldName() {
        return str(getCustomProperties().get("StartDateFieldName"));
    }

    public void setStartDateFieldName(String fieldName) {
        getCustomProperties().put("StartDateFieldName", fieldName);
    }

    public String getEndDateFieldName() {
        return str(getCustomProperties().get("EndDateFieldName"));
    }

    public void setEndDateFieldName(String fieldName) {
        getCustomProperties().put("EndDateFieldName", fieldName);
    }
}
