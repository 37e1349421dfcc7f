package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/** Stand-in for the platform's FormMetadata: a form's designer document as elements (formmeta plus its entity metadata). */
public class FormMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String bizappId;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata = new EntityMetadata();
    private final Map<String, Object> others = new LinkedHashMap<>();
    private final Map<String, Object> documentOthers = new LinkedHashMap<>();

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

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> ap : items) {
            if (ap.getId() != null && ap.getId().equals(id)) {
                return ap;
            }
        }
        return null;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** Other formmeta properties. */
    public Map<String, Object> getOthers() {
        return others;
    }

    /** Other top-level document properties. */
    public Map<String, Object> getDocumentOthers() {
        return documentOthers;
    }

    /** Writes the designer document back: {"id", "formmeta": {..., "Items"}, "entitymeta": {..., "Items"}}. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> form = new LinkedHashMap<>(others);
        put(form, "Id", id);
        put(form, "Key", key);
        put(form, "Name", name == null ? null : new LinkedHashMap<>(name));
        put(form, "BizappId", bizappId);
        List<Map<String, Object>> formItems = new ArrayList<>();
        for (AbstractElement e : items) {
            formItems.add(e.writeItem());
        }
        form.put("Items", formItems);
        EntityMetadata em = entityMetadata;
        Map<String, Object> entity = new LinkedHashMap<>(em.getOthers());
        put(entity, "Id", em.getId());
        put(entity, "Key", em.getKey());
        put(entity, "Name", em.getName() == null ? null : new LinkedHashMap<>(em.getName()));
        put(entity, "BizappId", em.getBizappId());
        List<Map<String, Object>> entityItems = new ArrayList<>();
        for (EntityItem<?> e : em.getItems()) {
            entityItems.add(e.writeItem());
        }
        entity.put("Items", entityItems);
        Map<String, Object> doc = new LinkedHashMap<>(documentOthers);
        put(doc, "id", id);
        doc.put("formmeta", form);
        doc.put("entitymeta", entity);
        return doc;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
