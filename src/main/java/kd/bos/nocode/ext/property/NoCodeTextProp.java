package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 文本字段
 */
public class NoCodeTextProp extends DynamicProperty implements NoCodeProp {
}
