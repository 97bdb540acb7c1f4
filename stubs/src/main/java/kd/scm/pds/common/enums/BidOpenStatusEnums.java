// Stand-in for the sibling library: a project's bid-open status (openstatus); the value is the constant's name.
package kd.scm.pds.common.enums;

public enum BidOpenStatusEnums {
    NOOPEN, TECOPEN, BIZOPEN, OPEN;

    public String getValue() {
        return name();
    }
}
