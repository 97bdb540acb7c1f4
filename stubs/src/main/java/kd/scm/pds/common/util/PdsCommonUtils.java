// Stand-in for the sibling library: common conversions and project settings.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

public class PdsCommonUtils {

    public static long object2Long(Object value) {
        return Values.toLong(value);
    }

    /** Whether suppliers open their own bids: the flow parameter isopenbysupplier of the bill's source flow. */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        long flowId = Values.toLong(billObj.get("srctype"));
        return ExtParameterUtils.convertToBoolen(
                ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isopenbysupplier", Boolean.FALSE, billObj.getPkValue()));
    }
}
