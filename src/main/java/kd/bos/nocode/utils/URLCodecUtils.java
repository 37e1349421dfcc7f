package kd.bos.nocode.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 下拉选项值的 URL 解码（UTF-8）
 */
public class URLCodecUtils {

    /**
     * Text that is not validly encoded is returned as it is.
     */
    public static String decode(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value.toString(), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value.toString();
        }
    }
}
