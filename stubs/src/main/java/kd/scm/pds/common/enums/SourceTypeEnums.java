// Stand-in for the sibling library: source types; the value is the sourcetype number (here the constant's name).
package kd.scm.pds.common.enums;

public enum SourceTypeEnums {

    VIE, ELECTRONIC_AUCTION, BID, BID2, BID3, BID4;

    public String getValue() {
        return name();
    }
}
