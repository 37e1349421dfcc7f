package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Map;

/** Stand-in for the platform's Operations: the operations of an entity, each a map with "key", "type", "name", ... */
public class Operations extends ArrayList<Map<String, Object>> {
    public Map<String, Object> getOperation(String key) {
        for (Map<String, Object> op : this) {
            if (key != null && key.equalsIgnoreCase(String.valueOf(op.get("key")))) {
                return op;
            }
        }
        return null;
    }
}
