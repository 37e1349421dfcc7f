package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's BusinessDataServiceHelper: loads whole data entities (entries included) through the
 * ORM. The select list is not narrowed: every property is loaded. The "FromCache" forms read the database too.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        Object[] pks = new Object[pkArray.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = ((DynamicProperty) type.getPrimaryKey()).convert(pkArray[i]);
        }
        return ORM.load(type, pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
