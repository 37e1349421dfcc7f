/*
 * Single-select reference field that reports the base entity id of RefBillProp as its referenced
 * form, and turns default values into the pk of the referenced record.
 */
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表单（单选）：值为所引用的记录
 */
public class NoCodeRefBillProp extends RefBillProp implements NoCodeProp, INoCodeRefBillProp {

    @Override
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    @Override
    public Object formatDefValue(Object value) {
        // A record becomes its pk through the default. Any other value passes as is.
        Object pk = NoCodeProp.super.formatDefValue(value);
        // A blank pk such as "" gives null.
        return StringUtils.isBlank(pk) ? null : pk;
    }
}
