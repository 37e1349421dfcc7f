package kd.bos.nocode.metadata;

/**
 * 支持数值格式化的属性
 */
public interface IDecimalFormatSupport {
    /**
     * A number rounded to the field's scale; anything else unchanged.
     */
    Object getFormattedValue(Object value);
}
