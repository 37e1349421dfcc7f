package kd.bos.metadata.dao.converter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Stand-in for the platform's FormMetadataConverter: turns a designer document into a {@link FormMetadata}. Each
 * item's class comes from its _Type_: own types ("NoCode...") are looked up by name in the no-code metadata packages,
 * other types by a small table, else by suffix (…Entity: Entity, …FieldAp: FieldAp, other formmeta items: ControlAp,
 * other entitymeta items: Field).
 */
public class FormMetadataConverter {
    private static final String[] OWN_PACKAGES = {"kd.bos.nocode.ext.metadata.entity.", "kd.bos.nocode.ext.metadata.entity.field.",
            "kd.bos.nocode.ext.metadata.form.", "kd.bos.nocode.ext.metadata.form.control.", "kd.bos.nocode.ext.metadata.form.container."};
    private static final Map<String, Class<?>> TYPES = new HashMap<>();
    private static final Map<String, Class<?>> FOUND = new HashMap<>();

    static {
        TYPES.put("BillEntity", Entity.class);
        TYPES.put("BaseEntity", Entity.class);
        TYPES.put("EntryEntity", Entity.class);
        TYPES.put("FieldAp", FieldAp.class);
    }

    public static synchronized Class<?> elementClass(String type, boolean entitySide) {
        String t = type == null ? "" : type;
        if (FOUND.containsKey(t + entitySide)) {
            return FOUND.get(t + entitySide);
        }
        Class<?> c = TYPES.get(t);
        for (int i = 0; c == null && t.startsWith("NoCode") && i < OWN_PACKAGES.length; i++) {
            try {
                c = Class.forName(OWN_PACKAGES[i] + t);
            } catch (ClassNotFoundException e) {
                c = null;
            }
        }
        if (c == null) {
            c = t.endsWith("Entity") ? Entity.class : t.endsWith("FieldAp") ? FieldAp.class : entitySide ? Field.class : ControlAp.class;
        }
        FOUND.put(t + entitySide, c);
        return c;
    }

    public static AbstractElement createElement(Map<String, Object> item, boolean entitySide) {
        try {
            AbstractElement e = (AbstractElement) elementClass((String) item.get("_Type_"), entitySide).getDeclaredConstructor().newInstance();
            e.readItem(item);
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static List<Map<String, Object>> items(Map<String, Object> meta) {
        Object items = meta.get("Items");
        return items instanceof List ? (List<Map<String, Object>>) items : Collections.emptyList();
    }

    private static LocaleString name(Object n) {
        return n == null ? null : n instanceof Map ? LocaleString.fromMap((Map<String, String>) n) : new LocaleString(n.toString());
    }

    public Object convertTo(Map<String, Object> content) {
        Map<String, Object> form = (Map<String, Object>) content.getOrDefault("formmeta", Collections.emptyMap());
        Map<String, Object> entity = (Map<String, Object>) content.getOrDefault("entitymeta", Collections.emptyMap());
        FormMetadata fm = new FormMetadata();
        fm.getOthers().putAll(form);
        fm.getOthers().keySet().removeAll(List.of("Id", "Key", "Name", "BizappId", "Items"));
        fm.getDocumentOthers().putAll(content);
        fm.getDocumentOthers().keySet().removeAll(List.of("id", "formmeta", "entitymeta"));
        fm.setId((String) (content.get("id") != null ? content.get("id") : form.get("Id")));
        fm.setKey((String) form.get("Key"));
        fm.setName(name(form.get("Name")));
        fm.setBizappId((String) form.get("BizappId"));
        EntityMetadata em = fm.getEntityMetadata();
        em.getOthers().putAll(entity);
        em.getOthers().keySet().removeAll(List.of("Id", "Key", "Name", "BizappId", "Items"));
        em.setId((String) entity.get("Id"));
        em.setKey((String) entity.get("Key"));
        em.setName(name(entity.get("Name")));
        em.setBizappId((String) entity.get("BizappId"));
        for (Map<String, Object> item : items(entity)) {
            em.getItems().add((EntityItem<?>) createElement(item, true));
        }
        for (EntityItem<?> item : em.getItems()) {
            EntityItem<?> parent = item.getParentId() == null ? null : em.getItemById(item.getParentId());
            if (parent instanceof Entity) {
                ((Entity<?, ?>) parent).getItems().add(item);
            }
        }
        for (Map<String, Object> item : items(form)) {
            ControlAp<?> ap = (ControlAp<?>) createElement(item, false);
            if (ap instanceof FieldAp && ((FieldAp) ap).getFieldId() != null) {
                EntityItem<?> f = em.getItemById(((FieldAp) ap).getFieldId());
                ((FieldAp) ap).setField(f instanceof Field ? (Field<?>) f : null);
            }
            fm.getItems().add(ap);
        }
        return fm;
    }
}
