package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Stand-in for the platform's EntryProp: the rows of an entry of a main entity. */
public class EntryProp extends DynamicCollectionProperty {
}
