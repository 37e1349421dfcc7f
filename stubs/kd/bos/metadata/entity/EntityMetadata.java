package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's EntityMetadata: the entity side (entitymeta) of a form's designer document. */
public class EntityMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String bizappId;
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final Map<String, Object> others = new LinkedHashMap<>();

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** Other entitymeta properties, e.g. "Operations". */
    public Map<String, Object> getOthers() {
        return others;
    }

    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> list = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                list.add((Entity<?, ?>) item);
            }
        }
        return list;
    }

    public Entity<?, ?> getRootEntity() {
        for (Entity<?, ?> e : getEntitys()) {
            if (e.getParentId() == null || e.getParentId().isEmpty()) {
                return e;
            }
        }
        return null;
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public List<Map<String, Object>> getOperations() {
        Object ops = others.get("Operations");
        return ops instanceof List ? (List<Map<String, Object>>) ops : new ArrayList<>();
    }
}
