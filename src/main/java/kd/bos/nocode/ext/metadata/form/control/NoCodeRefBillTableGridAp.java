package kd.bos.nocode.ext.metadata.form.control;

/**
 * 关联表单表格布局：运行时控件为 NoCodeRefBillTableGrid
 */
public class NoCodeRefBillTableGridAp extends NoCodeEntryAp {
}
