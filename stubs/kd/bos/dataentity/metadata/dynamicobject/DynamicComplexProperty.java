package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform's DynamicComplexProperty: a reference to a row of another entity. Its key is kept in the
 * companion simple property "&lt;name&gt;_id" (the stored column); the referenced row is loaded when first read.
 */
public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;
    private DynamicProperty refIdProperty;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicProperty getRefIdProperty() {
        return refIdProperty;
    }

    public void setRefIdProperty(DynamicProperty refIdProperty) {
        this.refIdProperty = refIdProperty;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getDataStorage().get(storageKey());
        Object id = refIdProperty == null ? null : refIdProperty.getValue(obj);
        boolean emptyId = id == null || "".equals(id) || Long.valueOf(0L).equals(id);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            if (String.valueOf(id).equals(String.valueOf(pk)) || emptyId && (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk))) {
                return v;
            }
        }
        if (emptyId || complexType == null) {
            return null;
        }
        DynamicObject[] loaded = ORM.load(complexType, new Object[]{id});
        v = loaded.length == 0 ? null : loaded[0];
        obj.getDataStorage().put(storageKey(), v);
        return v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof DynamicObject) {
            obj.getDataStorage().put(storageKey(), value);
            value = ((DynamicObject) value).getPkValue();
        } else {
            obj.getDataStorage().remove(storageKey());
        }
        if (refIdProperty != null) {
            refIdProperty.setValue(obj, value);
        }
    }
}
