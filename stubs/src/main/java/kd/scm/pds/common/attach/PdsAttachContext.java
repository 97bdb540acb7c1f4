// Stand-in for the sibling library: what an attachment handler is given (the bill's id).
package kd.scm.pds.common.attach;

public class PdsAttachContext {

    private Object billId;

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }
}
