package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's EntryType: the row type of an entry (sub-table) of a main entity. */
public class EntryType extends DynamicObjectType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
