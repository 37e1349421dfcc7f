/*
 * Numeric field backed by DecimalProp. It rounds values to the field's scale for display and
 * converts default values, including comma-joined lists, into BigDecimal.
 */
package kd.bos.nocode.ext.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.metadata.IDecimalFormatSupport;

/**
 * 数值字段，按精度（Scale，默认 2）格式化
 */
public class NoCodeDecimalProp extends DecimalProp implements NoCodeProp, IDecimalFormatSupport {

    public int getScale() {
        Object scale = getCustomProperty("Scale");
        // A missing Scale gives 2. A Scale that is not an integer throws NumberFormatException.
        return scale == null ? 2 : Integer.parseInt(scale.toString());
    }

    @Override
    public Object getFormattedValue(Object value) {
        BigDecimal number = toDecimal(value);
        // Values that are not numbers pass unchanged. Numbers are rounded HALF_UP, so 2.345 at
        // scale 2 gives 2.35.
        return number == null ? value : number.setScale(getScale(), RoundingMode.HALF_UP);
    }

    /**
     * A comma-joined list of numbers (a total over table rows) gives their sum; blank parts are
     * skipped, text that is no number gives null.
     */
    @Override
    public Object formatDefValue(Object value) {
        // Only text containing a comma is summed. For example "1.5,,2" gives 3.5, and "," splits
        // into no parts and gives 0.
        if (value instanceof String && ((String) value).contains(",")) {
            BigDecimal sum = BigDecimal.ZERO;
            for (String part : ((String) value).split(",")) {
                BigDecimal number = toDecimal(part);
                // Parts that are not numbers are skipped just like blank ones, so "a,4" gives 4.
                sum = number == null ? sum : sum.add(number);
            }
            return sum;
        }
        // Without a comma the value converts alone, giving null for blank or non-numeric input.
        return toDecimal(value);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other numbers go through their text, so Integer 5 becomes BigDecimal 5.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
