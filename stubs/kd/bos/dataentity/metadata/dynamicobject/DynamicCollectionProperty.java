package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/** Stand-in for the platform's DynamicCollectionProperty: rows of an entry (or of a multi-select reference) kept in their own table. */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;
    private boolean mulBasedata;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }

    public void setMulBasedata(boolean mulBasedata) {
        this.mulBasedata = mulBasedata;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getDataStorage().get(storageKey());
        if (v == null) {
            v = mulBasedata ? new MulBasedataDynamicObjectCollection(itemType, obj) : new DynamicObjectCollection(itemType, obj);
            obj.getDataStorage().put(storageKey(), v);
        }
        return v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(dataEntity);
        if (value != rows) {
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
        }
    }
}
