/*
 * Holds the status that a no-code bill is opened with, on top of the platform's bill show
 * parameters. It starts as ADDNEW until a caller sets another status.
 */
package kd.bos.nocode;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;

/**
 * 零代码单据的打开参数，记录零代码单据的状态（新增或修改），据此决定提交后触发的流程
 */
public class NoCodeBillShowParameter extends BillShowParameter {

    private BillOperationStatus nocodeBillStatus = BillOperationStatus.ADDNEW;

    public BillOperationStatus getNocodeBillStatus() {
        return nocodeBillStatus;
    }

    public void setNocodeBillStatus(BillOperationStatus nocodeBillStatus) {
        this.nocodeBillStatus = nocodeBillStatus;
    }
}
