package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's DecimalProp: a decimal field. */
public class DecimalProp extends DynamicProperty {
    public DecimalProp() {
        propertyType = BigDecimal.class;
    }
}
