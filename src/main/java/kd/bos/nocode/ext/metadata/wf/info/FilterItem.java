/*
 * Plain holder for one filter condition, with field name, compare type and value all kept as
 * strings. It can be filled field by field through the no-argument constructor and setters, or in
 * one step through the three-argument constructor.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 一个过滤条件：字段、比较方式和值（日期范围时为 JSON 数组）。
 */
public class FilterItem {
    private String fieldName;
    private String compareType;
    private String value;

    public FilterItem() {
    }

    public FilterItem(String fieldName, String compareType, String value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
