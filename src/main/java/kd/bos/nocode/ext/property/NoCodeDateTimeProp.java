/*
 * Date-time field stored as Date. It formats dates and millisecond values as text in the field's
 * DateFormat, and it parses default values given as numbers or text back into dates.
 */
package kd.bos.nocode.ext.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * 日期时间字段，可与日期范围关联（key 带 _startdate/_enddate 后缀）
 */
public class NoCodeDateTimeProp extends DynamicProperty implements NoCodeProp, IDateFormatSupport {

    /**
     * Declares Date as the property type, so the model holds Date values for this field.
     */
    public NoCodeDateTimeProp() {
        setPropertyType(Date.class);
    }

    public String getRelateDateTimeRange() {
        return (String) getCustomProperty("RelateDateTimeRange");
    }

    public String getDateFormat() {
        String format = (String) getCustomProperty("DateFormat");
        // A missing or blank DateFormat falls back to yyyy-MM-dd.
        return StringUtils.isBlank(format) ? "yyyy-MM-dd" : format;
    }

    @Override
    public Object getFormattedValue(Object value) {
        // Numbers are taken as milliseconds since the epoch and formatted like dates.
        if (value instanceof Number) {
            value = new Date(((Number) value).longValue());
        }
        // A new formatter is built on each call, so no formatter state is shared between calls.
        return value instanceof Date ? new SimpleDateFormat(getDateFormat()).format((Date) value) : value;
    }

    /**
     * Text is read in the field's format, or as a full date-time, or as a plain date.
     */
    @Override
    public Object formatDefValue(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        // Dates, null and other non-text values pass unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        // Blank text gives null, not a parse error.
        if (text.isEmpty()) {
            return null;
        }
        // Formats are tried in order and the first that parses wins. DateFormat.parse reads from
        // the start of the text and ignores trailing characters, so a yyyy-MM-dd field format
        // takes the date part of full date-time text.
        for (String format : new String[]{getDateFormat(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format).parse(text);
            } catch (ParseException e) {
                // next format
            }
        }
        // Text that matches none of the formats gives null.
        return null;
    }
}
