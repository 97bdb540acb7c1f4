// Stand-in for the sibling library: supplier rows of sourcing bills. A row's supplier is formal when
// the row references a formal supplier (bdsupplier, bd_supplier); a supplier is potential when its
// stored srm_supplier is marked ispotential. Supplier rows of a project (enrolment, invitation) carry
// billid (the project), supplier, package (src_packagef7) and seq; a row's agent flags (ispuragent,
// isfeeagent) are on for one row of an entry at most. The supplier master in use is
// bd_supplier unless the bill's supplier field names another; a sourcing supplier's base supplier is its
// "supplier" reference.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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

    /** The packages of the project that already invited the supplier (src_supplierinvite rows). */
    public static Object getInvitePackageIds(long projectId, long supplierId) {
        QFilter filter = new QFilter("billid", "=", projectId).and("supplier", "=", supplierId);
        return QueryServiceHelper.query("src_supplierinvite", "package.id", filter.toArray()).stream().map(row -> row.getLong("package.id"))
                .collect(Collectors.toSet());
    }

    /** The suppliers invited to the project, in the package when one is given (src_supplierinvite rows). */
    public static Object getInviteSupplierIds(long projectId, long packageId) {
        QFilter filter = new QFilter("billid", "=", projectId);
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        return QueryServiceHelper.query("src_supplierinvite", "supplier.id", filter.toArray()).stream().map(row -> row.getLong("supplier.id"))
                .collect(Collectors.toSet());
    }

    /** The suppliers on the project's purchase-list rows of the item (src_purlistf7: purlist = the item's row). */
    public static Set<Long> getItemSupplierIds(long projectId, long purlistId) {
        return getPurlistSupplierIds(projectId, purlistId, null);
    }

    /** As getItemSupplierIds, the rows narrowed by the filter when one is given. */
    public static Set<Long> getPurlistSupplierIds(long projectId, long purlistId, QFilter qfilter) {
        QFilter filter = new QFilter("project", "=", projectId).and("purlist", "=", purlistId).and("supplier", "!=", 0L);
        if (qfilter != null) {
            filter.and(qfilter);
        }
        return QueryServiceHelper.query("src_purlistf7", "supplier.id", filter.toArray()).stream().map(row -> row.getLong("supplier.id"))
                .collect(Collectors.toSet());
    }

    /** A row's new supplier brings its contact: the row's linkman and phone from the supplier. */
    public static void supplierChangedHandle(IDataModel model, PropertyChangedArgs args) {
        int row = args.getChangeSet()[0].getRowIndex();
        DynamicObject supplier = (DynamicObject) args.getChangeSet()[0].getNewValue();
        model.setValue("linkman", supplier == null ? null : supplier.get("linkman"), row);
        model.setValue("phone", supplier == null ? null : supplier.get("phone"), row);
    }

    /** One purchase agent and one fee agent per entry: the row's flag that is on turns it off on the other rows. */
    public static void isPuragentChangedHandle(IFormView view, int row, String purAgentField, String feeAgentField) {
        for (String field : new String[] {purAgentField, feeAgentField}) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity("entrysupplier");
            if (field != null && row >= 0 && row < rows.size() && rows.get(row).getBoolean(field)) {
                for (int i = 0; i < rows.size(); i++) {
                    if (i != row && rows.get(i).getBoolean(field)) {
                        view.getModel().setValue(field, false, i);
                    }
                }
            }
        }
    }

    /** The project's tender supplier rows (billid), of the package when one is given, less the invalidated (isinvalid). */
    public static QFilter getValidTenderSupplierFilter(long projectId, long packageId) {
        QFilter qFilter = new QFilter("billid", "=", projectId).and("isinvalid", "!=", Boolean.TRUE);
        return packageId > 0 ? qFilter.and("package", "=", packageId) : qFilter;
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

    /** The base supplier of a loaded supplier of that type. */
    public static DynamicObject getBdSupplier(DynamicObject supplier, String supType) {
        return getBdSuplierBySrcSupplier(supplier);
    }
}
