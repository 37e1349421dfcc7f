package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's AbstractElement: one item of a designer document. Id, Key, ParentId, Name and _Type_
 * are fields; every other item property stays in the custom properties. Subclasses take their own properties out in
 * {@link #readItem} and put them back in {@link #writeItem}.
 */
public class AbstractElement {
    private String id;
    private String key;
    private String parentId;
    private String type;
    private LocaleString name;
    private final Map<String, Object> customProperties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The item's _Type_. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    protected static String str(Object v) {
        return v == null ? null : v.toString();
    }

    public void readItem(Map<String, Object> item) {
        customProperties.putAll(item);
        type = str(customProperties.remove("_Type_"));
        id = str(customProperties.remove("Id"));
        key = str(customProperties.remove("Key"));
        parentId = str(customProperties.remove("ParentId"));
        Object n = customProperties.remove("Name");
        name = n == null ? null : n instanceof Map ? LocaleString.fromMap((Map<String, String>) n) : new LocaleString(n.toString());
    }

    public Map<String, Object> writeItem() {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("_Type_", type);
        item.put("Id", id);
        item.put("Key", key);
        if (parentId != null) {
            item.put("ParentId", parentId);
        }
        if (name != null) {
            item.put("Name", new LinkedHashMap<>(name));
        }
        item.putAll(customProperties);
        return item;
    }
}
