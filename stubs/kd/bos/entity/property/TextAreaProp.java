package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's TextAreaProp: a multi-line text field. */
public class TextAreaProp extends DynamicProperty {
    public TextAreaProp() {
        propertyType = String.class;
    }
}
