/*
 * Null-tolerant emptiness checks: a null map or collection counts as empty, the same as one with
 * no entries.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
}
