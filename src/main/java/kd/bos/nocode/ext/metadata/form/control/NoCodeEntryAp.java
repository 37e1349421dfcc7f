package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * 表格（分录）布局：表单规则改变表格状态时也改变其新增、选择按钮
 */
public class NoCodeEntryAp extends ControlAp<NoCodeEntryAp> {
}
