// Stand-in for the sibling library: bill statuses (billstatus): saved A, submitted B, audited C, closed D.
package kd.scm.common.enums;

public enum BillStatusEnum {

    SAVE("A"), SUBMIT("B"), AUDIT("C"), CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
