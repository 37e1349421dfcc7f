package kd.bos.bill;

/** Stand-in for the platform's BillOperationStatus: the status a bill is shown in. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
