// Stand-in for the sibling library: common conversions and project settings.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.stub.Values;
import kd.scm.common.util.ParamUtil;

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

    /**
     * The "other" (combined) ratio field may be edited only when the application parameter isratio_oth
     * is on; otherwise the field is locked. Gives whether it is on.
     */
    public static boolean isEnableOthRatio(IFormView view, String field) {
        boolean enabled = Boolean.TRUE.equals(ParamUtil.getParamObj("0DUM2+6E41IA", "isratio_oth"));
        if (!enabled) {
            view.setEnable(Boolean.FALSE, field);
        }
        return enabled;
    }
}
