package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's IDataEntityProperty: a property of a data entity type. */
public interface IDataEntityProperty {
    String getName();

    /** The column the property is stored in. */
    String getAlias();

    DynamicObjectType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
