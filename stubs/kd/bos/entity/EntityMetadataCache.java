package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform's EntityMetadataCache: builds (and caches) the runtime {@link MainEntityType} of a form
 * from its designer document. Each field's property class comes from its _Type_: own types "NoCodeXxxField" (or
 * "NoCodeXxx") become kd.bos.nocode.ext.property.NoCodeXxxProp, others come from the table below, else a simple
 * text property. A simple property's value type comes from the table or the item's "ValueType" (string, long, int,
 * decimal, date, boolean); a reference (BaseEntityId names the entity) also gets "&lt;key&gt;_id" for its stored key.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();
    private static final Map<String, Class<?>> PROPS = new HashMap<>();
    private static final Map<String, Class<?>> VALUE_TYPES = new HashMap<>();
    private static final Map<String, String> OWN_PROPS = new HashMap<>();

    static {
        PROPS.put("TextAreaField", TextAreaProp.class);
        PROPS.put("DecimalField", DecimalProp.class);
        PROPS.put("AmountField", DecimalProp.class);
        PROPS.put("PictureField", PictureProp.class);
        PROPS.put("RefBillField", RefBillProp.class);
        PROPS.put("BasedataField", BasedataProp.class);
        PROPS.put("OrgField", BasedataProp.class);
        PROPS.put("UserField", BasedataProp.class);
        PROPS.put("MulBasedataField", MulBasedataProp.class);
        PROPS.put("EntryEntity", EntryProp.class);
        VALUE_TYPES.put("string", String.class);
        VALUE_TYPES.put("long", Long.class);
        VALUE_TYPES.put("LongField", Long.class);
        VALUE_TYPES.put("int", Integer.class);
        VALUE_TYPES.put("IntegerField", Integer.class);
        VALUE_TYPES.put("decimal", BigDecimal.class);
        VALUE_TYPES.put("date", Date.class);
        VALUE_TYPES.put("DateField", Date.class);
        VALUE_TYPES.put("DateTimeField", Date.class);
        VALUE_TYPES.put("CreateDateField", Date.class);
        VALUE_TYPES.put("ModifyDateField", Date.class);
        VALUE_TYPES.put("boolean", Boolean.class);
        VALUE_TYPES.put("CheckBoxField", Boolean.class);
        OWN_PROPS.put("NoCodeAttachmentUploadField", "NoCodeAttachmentProp");
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType t = CACHE.get(number);
        if (t == null) {
            t = build(number);
            if (t == null) {
                throw new KDBizException("entity not found: " + number);
            }
        }
        return t;
    }

    public static synchronized void remove(String number) {
        CACHE.remove(number);
    }

    public static Operations getDataEntityOperations(String number) {
        Operations ops = new Operations();
        ops.addAll(getDataEntityType(number).getOperations());
        return ops;
    }

    public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        return getDataEntityOperations(number).getOperation(operationKey);
    }

    private static MainEntityType build(String number) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(number, RequestContext.get().getLang());
        if (doc == null) {
            return null;
        }
        EntityMetadata em = ((FormMetadata) new FormMetadataConverter().convertTo(doc)).getEntityMetadata();
        Entity<?, ?> root = em.getRootEntity();
        if (root == null) {
            return null;
        }
        MainEntityType t = new MainEntityType(number);
        t.setAlias(root.getTableName() != null ? root.getTableName() : "t_" + number);
        Object pkType = root.getCustomProperties().get("PkType");
        Object pkField = root.getCustomProperties().get("PkFieldName");
        DynamicProperty pk = new DynamicProperty("id", "string".equals(pkType) ? String.class : Long.class, pkField == null ? "fid" : pkField.toString());
        t.addProperty(pk);
        t.setPrimaryKey(pk);
        CACHE.put(number, t);
        try {
            addProperties(t, root);
            t.setOperations(em.getOperations());
            if (ORM.ensureTable(t) && doc.get("Rows") instanceof List) {
                try (TXHandle h = TX.requiresNew()) {
                    for (Map<String, Object> row : (List<Map<String, Object>>) doc.get("Rows")) {
                        DynamicObject o = new DynamicObject(t);
                        row.forEach(o::set);
                        ORM.save(new DynamicObject[]{o});
                    }
                }
            }
        } catch (RuntimeException e) {
            CACHE.remove(number);
            throw e;
        }
        return t;
    }

    private static MainEntityType tryGet(String number) {
        MainEntityType t = CACHE.get(number);
        return t != null || number == null ? t : build(number);
    }

    private static DynamicProperty newProperty(String type, Class<?> fallback) {
        Class<?> c = PROPS.get(type);
        if (c == null && type != null && type.startsWith("NoCode")) {
            String own = OWN_PROPS.getOrDefault(type, type.endsWith("Field") ? type.substring(0, type.length() - 5) + "Prop" : type + "Prop");
            try {
                c = Class.forName("kd.bos.nocode.ext.property." + own);
            } catch (ClassNotFoundException e) {
                c = null;
            }
        }
        try {
            return (DynamicProperty) (c == null ? fallback : c).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void addProperties(DynamicObjectType t, Entity<?, ?> entity) {
        for (EntityItem<?> item : entity.getItems()) {
            String key = item.getKey();
            Map<String, Object> custom = item.getCustomProperties();
            if (item instanceof Entity) {
                EntryType et = new EntryType(key);
                String table = ((Entity<?, ?>) item).getTableName();
                et.setAlias(table != null ? table : t.getAlias() + "_" + key);
                DynamicProperty pk = new DynamicProperty("id", Long.class, "fentryid");
                et.addProperty(pk);
                et.setPrimaryKey(pk);
                et.addProperty(new DynamicProperty("seq", Integer.class, "fseq"));
                addProperties(et, (Entity<?, ?>) item);
                DynamicCollectionProperty p = (DynamicCollectionProperty) newProperty(item.getType(), EntryProp.class);
                p.setName(key);
                p.setItemType(et);
                p.getCustomProperties().putAll(custom);
                t.addProperty(p);
                continue;
            }
            if (!(item instanceof Field)) {
                continue;
            }
            String column = ((Field<?>) item).getFieldName() != null ? ((Field<?>) item).getFieldName() : "f" + key;
            DynamicProperty p = newProperty(item.getType(), DynamicProperty.class);
            p.setName(key);
            p.getCustomProperties().putAll(custom);
            p.getCustomProperties().put("Name", item.getName());
            p.getCustomProperties().put("_Type_", item.getType());
            Class<?> valueType = VALUE_TYPES.get(custom.containsKey("ValueType") ? custom.get("ValueType") : item.getType());
            String ref = (String) custom.get("BaseEntityId");
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType it = new DynamicObjectType(key);
                it.setAlias(custom.get("TableName") != null ? custom.get("TableName").toString() : t.getAlias() + "_" + key);
                DynamicProperty pk = new DynamicProperty("pkid", Long.class, "fpkid");
                it.addProperty(pk);
                it.setPrimaryKey(pk);
                addReference(it, new BasedataProp(), "fbasedataid", "fbasedataid", ref, valueType);
                ((DynamicCollectionProperty) p).setItemType(it);
                if (p instanceof MulBasedataProp) {
                    ((MulBasedataProp) p).setBaseEntityId(ref);
                }
                t.addProperty(p);
            } else if (p instanceof DynamicComplexProperty) {
                addReference(t, (DynamicComplexProperty) p, key, column, ref, valueType);
            } else {
                p.setAlias(column);
                if (valueType != null) {
                    p.setPropertyType(valueType);
                }
                t.addProperty(p);
            }
        }
    }

    private static void addReference(DynamicObjectType t, DynamicComplexProperty p, String key, String column, String ref, Class<?> idType) {
        p.setName(key);
        if (p instanceof RefBillProp) {
            ((RefBillProp) p).setBaseEntityId(ref);
        }
        MainEntityType rt = tryGet(ref);
        p.setComplexType(rt);
        Class<?> type = idType != null ? idType : rt != null ? rt.getPrimaryKey().getPropertyType() : Long.class;
        DynamicProperty id = new DynamicProperty(key + "_id", type, column);
        t.addProperty(p);
        t.addProperty(id);
        p.setRefIdProperty(id);
    }
}
