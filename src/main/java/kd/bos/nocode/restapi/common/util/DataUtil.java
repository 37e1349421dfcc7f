/*
 * Converts loosely typed request values to int.
 */
package kd.bos.nocode.restapi.common.util;

public class DataUtil {
    private DataUtil() {
    }

    /** 转为 int：数字取整数值，其它按十进制文本解析（不合法时抛 NumberFormatException） */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // String.valueOf turns null into the text "null", which fails to parse; " 12 " gives 12,
        // and a Double 3.9 takes the Number branch and gives 3.
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
