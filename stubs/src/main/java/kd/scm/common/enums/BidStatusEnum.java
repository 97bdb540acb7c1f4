// Stand-in for the sibling library: statuses of a competitive bid (src_competebill.bidstatus): examined and
// waiting to start B, bidding C, ended D.
package kd.scm.common.enums;

public enum BidStatusEnum {

    BEENEXAMINED("B"), BIDDING("C"), ENDED("D");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
