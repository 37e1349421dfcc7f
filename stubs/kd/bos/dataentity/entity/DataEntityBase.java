package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's DataEntityBase: the common base of data entities (primary key, type). */
public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
