package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** Stand-in for the platform's ObjectUtils: emptiness of a value, text, array, collection or map. */
public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        return o instanceof Map && ((Map<?, ?>) o).isEmpty();
    }
}
