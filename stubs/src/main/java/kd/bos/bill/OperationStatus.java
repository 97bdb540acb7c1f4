// Stand-in for the platform: the status of a form view.
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
