package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

/**
 * 无代码表单的主实体。
 */
public class NoCodeBillEntity extends Entity<NoCodeBillEntity, EntityItem<?>> {
}
