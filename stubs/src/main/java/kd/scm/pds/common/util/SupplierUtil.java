// Stand-in for the sibling library: supplier rows of sourcing bills. A row's supplier is formal when
// the row references a formal supplier (bdsupplier, bd_supplier); a supplier is potential when its
// stored srm_supplier is marked ispotential. The supplier master in use is bd_supplier unless the bill's
// supplier field names another; a sourcing supplier's base supplier is its "supplier" reference.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SupplierUtil {

    public static boolean isBdSupplier(DynamicObject row) {
        return row.getLong("bdsupplier.id") != 0L;
    }

    public static boolean isQZGYS(long supplierId) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier");
        return supplier != null && supplier.getBoolean("ispotential");
    }

    /** The supplier entity of the bill's supplier field, else the base supplier master bd_supplier. */
    public static String getSupType(DynamicObject billObj) {
        DynamicObject supplier = billObj == null ? null : billObj.getDynamicObject("supplier");
        return supplier == null ? "bd_supplier" : supplier.getDataEntityType().getName();
    }

    /** The stored base supplier (bd_supplier) of a supplier: itself when it is one, else its supplier reference. */
    public static DynamicObject getBdSuplierBySrcSupplier(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        if ("bd_supplier".equals(supplier.getDataEntityType().getName())) {
            return BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), supplier.getDataEntityType().getName());
        DynamicObject bdSupplier = stored == null ? null : stored.getDynamicObject("supplier");
        return bdSupplier == null ? null : BusinessDataServiceHelper.loadSingle(bdSupplier.getPkValue(), "bd_supplier");
    }
}
