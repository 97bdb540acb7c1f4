// Stand-in for the sibling library: supplier rows of sourcing bills. A row's supplier is formal when
// the row references a formal supplier (bdsupplier, bd_supplier); a supplier is potential when its
// stored srm_supplier is marked ispotential. Supplier rows of a project (enrolment, invitation) carry
// billid (the project), supplier, package (src_packagef7) and seq. The supplier master in use is
// bd_supplier unless the bill's supplier field names another; a sourcing supplier's base supplier is its
// "supplier" reference.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enroll.PdsEnrollContext;

public class SupplierUtil {

    public static boolean isBdSupplier(DynamicObject row) {
        return row.getLong("bdsupplier.id") != 0L;
    }

    public static boolean isQZGYS(long supplierId) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier");
        return supplier != null && supplier.getBoolean("ispotential");
    }

    /** A new row of the entity for the enrolling supplier of the context's project, in the package (0: none). */
    public static DynamicObject createSupplierObj(String entityName, PdsEnrollContext context, int seq, long packageId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        DynamicObject billSupplier = context.getBillObj().getDynamicObject("supplier");
        DynamicObject supplier = new DynamicObject(billSupplier == null ? "bd_supplier" : billSupplier.getDataEntityType().getName());
        supplier.set("id", context.getSupplierId());
        row.set("billid", context.getProjectId());
        row.set("supplier", supplier);
        if (packageId != 0L) {
            DynamicObject pkg = new DynamicObject("src_packagef7");
            pkg.set("id", packageId);
            row.set("package", pkg);
        }
        row.set("seq", seq);
        return row;
    }

    /** Fills a new invitation row: the component (billid), the supplier and the package (0: none). */
    public static void setInviteSupplierEntry(DynamicObject row, DynamicObject supplier, long billId, long packageId) {
        row.set("billid", billId);
        row.set("supplier", supplier);
        if (packageId != 0L) {
            DynamicObject pkg = new DynamicObject("src_packagef7");
            pkg.set("id", packageId);
            row.set("package", pkg);
        }
    }

    public static List<DynamicObject> reloadSupplierList(String entityName, Set<Long> ids) {
        return new ArrayList<>(reloadSupplierCollection(entityName, ids));
    }

    public static DynamicObjectCollection reloadSupplierCollection(String entityName, Set<Long> ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (DynamicObject row : BusinessDataServiceHelper.load(entityName, "id", new QFilter("id", "in", ids).toArray())) {
            rows.add(row);
        }
        return rows;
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
