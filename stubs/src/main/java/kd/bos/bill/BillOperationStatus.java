// Stand-in for the platform: the status a bill form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT, VIEW, AUDIT
}
