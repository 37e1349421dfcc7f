package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's PictureProp: a picture field (its URL). */
public class PictureProp extends DynamicProperty {
    public PictureProp() {
        propertyType = String.class;
    }
}
