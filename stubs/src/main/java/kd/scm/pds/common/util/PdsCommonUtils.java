// Stand-in for the sibling library: common conversions and project settings.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

public class PdsCommonUtils {

    public static long object2Long(Object value) {
        return Values.toLong(value);
    }

    public static String object2String(Object value, String defaultValue) {
        Object plain = Values.plain(value);
        return plain == null ? defaultValue : plain.toString();
    }

    public static boolean object2Boolean(Object value) {
        return Values.toBoolean(value);
    }

    /** Whether the project is managed by package: its managetype is 2. */
    public static boolean isByPackage(Object projectObj) {
        return projectObj instanceof DynamicObject && "2".equals(((DynamicObject) projectObj).getString("managetype"));
    }

    /** The key of a row's supplier, by package "supplier_package" when the project is managed by package. */
    public static String getSup_Pkg_Key(DynamicObject row, Boolean isByPackage) {
        String key = String.valueOf(row.getLong("supplier.id"));
        return Boolean.TRUE.equals(isByPackage) ? key + '_' + row.getLong("package.id") : key;
    }

    /** Whether suppliers open their own bids: the flow parameter isopenbysupplier of the bill's source flow. */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        long flowId = Values.toLong(billObj.get("srctype"));
        return ExtParameterUtils.convertToBoolen(
                ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "isopenbysupplier", Boolean.FALSE, billObj.getPkValue()));
    }
}
