// Stand-in for the sibling library: the ways a negotiation is held (src_negotiatebill.negotiatetype).
package kd.scm.pds.common.enums;

public enum SrcNegotiatetypeEnums {
    ONLINE("1"), ONLINE_VIE("2"), OFFLINE_PURLIST("3"), OFFLINE_PACKAGE("4");

    private final String value;

    SrcNegotiatetypeEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
