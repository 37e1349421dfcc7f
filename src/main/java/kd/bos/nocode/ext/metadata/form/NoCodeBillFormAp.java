package kd.bos.nocode.ext.metadata.form;

import kd.bos.metadata.form.ControlAp;

/**
 * 零代码单据表单的表头（表单根元素）
 */
public class NoCodeBillFormAp extends ControlAp<NoCodeBillFormAp> {
}
