package kd.bos.bill;

/** Stand-in for the platform's OperationStatus: the status a form is shown in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
