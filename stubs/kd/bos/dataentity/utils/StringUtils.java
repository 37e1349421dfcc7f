package kd.bos.dataentity.utils;

/** Stand-in for the platform's StringUtils: the blank/empty tests (on a value's text) and the trims the no-code code uses. */
public class StringUtils {
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static String removeEnd(String s, String end) {
        return s != null && end != null && s.endsWith(end) ? s.substring(0, s.length() - end.length()) : s;
    }
}
