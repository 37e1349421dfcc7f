package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

/**
 * 分组容器：表单规则显示其中字段时容器总是设为可见可编辑
 */
public class NoCodeGroupContainerAp extends ControlAp<NoCodeGroupContainerAp> {
}
