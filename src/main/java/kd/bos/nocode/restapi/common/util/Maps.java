/*
 * Builds a two-entry map that keeps insertion order; a repeated key keeps the second value at the
 * first key's position.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {
    private Maps() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
