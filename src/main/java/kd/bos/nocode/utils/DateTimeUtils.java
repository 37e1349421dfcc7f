/*
 * Parses date text by trying three fixed patterns in strict mode. It accepts the first pattern
 * that consumes the whole trimmed text.
 */
package kd.bos.nocode.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;

public class DateTimeUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private DateTimeUtils() {
    }

    /**
     * Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"; a blank text gives null.
     */
    public static Date parseDate(String text) throws ParseException {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made for each attempt, so no SimpleDateFormat, which is not
            // thread-safe, is shared between calls. Parsing uses the default time zone.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects impossible dates such as "2020-02-30" instead of rolling them
            // over into March.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(value, pos);
            // Example: for "2020-01-02 10:00" the seconds pattern fails, and the minutes pattern
            // reads all 16 characters, so its date is returned. Trailing text such as
            // "2020-01-02x" fails every pattern.
            if (date != null && pos.getIndex() == value.length()) {
                return date;
            }
        }
        // Thrown when no pattern fits; the message is the trimmed text and the error offset is 0.
        throw new ParseException(value, 0);
    }
}
