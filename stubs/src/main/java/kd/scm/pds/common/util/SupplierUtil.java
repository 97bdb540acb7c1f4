// Stand-in for the sibling library: supplier rows of sourcing bills. A row's supplier is formal when
// the row references a formal supplier (bdsupplier, bd_supplier); a supplier is potential when its
// stored srm_supplier is marked ispotential.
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
}
