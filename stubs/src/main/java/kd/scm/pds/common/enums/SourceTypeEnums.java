// Stand-in for the sibling library: source types; the value is the sourcetype number (here the constant's name).
package kd.scm.pds.common.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public enum SourceTypeEnums {

    VIE, ELECTRONIC_AUCTION, BID, BID2, BID3, BID4, CONFIRM_PRICE, DIRECT_PUR, NET_PUR, INPUT_PRICE, INTERNAL_SALE,
    SCHEME_AWARD, SCHEME_AWARD2, NEGOTIATE_SOLE, NEGOTIATE_SOLE2, SELL_OFF;

    public String getValue() {
        return name();
    }

    /** The value of the constant with that name, or null. */
    public static String getValue(String name) {
        for (SourceTypeEnums type : values()) {
            if (type.name().equals(name)) {
                return type.getValue();
            }
        }
        return null;
    }

    /** The id of the stored source type (pds_sourcetype) numbered with the value; 0 when there is none. */
    public Long getId() {
        List<DynamicObject> types = Query.objects("pds_sourcetype", new QFilter("number", "=", getValue()).toArray(), null);
        return types.isEmpty() ? 0L : (Long) types.get(0).getPkValue();
    }
}
