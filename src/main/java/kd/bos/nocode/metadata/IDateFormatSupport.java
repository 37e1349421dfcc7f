package kd.bos.nocode.metadata;

/**
 * 支持日期格式化的属性
 */
public interface IDateFormatSupport {
    /**
     * A date (or its millisecond value) as text in the field's format; anything else unchanged.
     */
    Object getFormattedValue(Object value);
}
