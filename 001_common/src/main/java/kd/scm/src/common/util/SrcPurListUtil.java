/*
 * Queries and prepares purchase-list and supplier data for a sourcing project: valid package ids,
 * a zero-quantity check, invited suppliers per package, name back-filling on entry rows, and
 * unsaved bidding-supplier rows built from invite rows. Each query filters by the project id,
 * which flow bills share.
 */
package kd.scm.src.common.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 采购清单的公共方法
 */
public class SrcPurListUtil {

    /**
     * 采购清单中的有效标段：项目未作废的采购清单分录所在的标段
     *
     * @param projectId 项目id
     * @return 标段id
     */
    public static Set<Long> getValidPackageIds(Object projectId) {
        QFilter filter = new QFilter("project", "=", PdsCommonUtils.object2Long(projectId));
        filter.and("isdiscarded", "=", false);
        return QueryServiceHelper.query("src_purlistf7", "package.id", filter.toArray()).stream()
                .map(row -> row.getLong("package.id")).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    /**
     * 项目（或与项目同id的单据）的采购清单是否有数量为0的标的
     *
     * @param billObj 项目或与项目同id的单据
     * @return 有数量为0的标的时为true
     */
    public static boolean purlistQtyIsZero(DynamicObject billObj) {
        QFilter filter = new QFilter("project", "=", PdsCommonUtils.object2Long(billObj.getPkValue()));
        return QueryServiceHelper.query("src_purlistf7", "qty", filter.toArray()).stream()
                .anyMatch(row -> null == row.getBigDecimal("qty") || row.getBigDecimal("qty").signum() <= 0);
    }

    /**
     * 项目某标段邀请的供应商
     *
     * @param projectId 项目id
     * @param packageId 标段id
     * @return 供应商id，按邀请行顺序
     */
    public static List<Long> getInviteSupplier(Object projectId, Object packageId) {
        QFilter filter = new QFilter("billid", "=", PdsCommonUtils.object2Long(projectId));
        filter.and("package", "=", PdsCommonUtils.object2Long(packageId));
        // Ordering by id keeps the invite order, and a supplier invited twice appears twice.
        return QueryServiceHelper.query("src_supplierinvite", "supplier.id", filter.toArray(), "id").stream()
                .map(row -> row.getLong("supplier.id")).collect(Collectors.toList());
    }

    /**
     * 补全采购清单分录的物料名称与供应商名称：为空时取物料、供应商的名称
     *
     * @param rows 采购清单分录
     */
    public static void validatorMaterialNaneSupplier(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            // Null and empty both count as missing, and filled values are kept.
            if (row.getString("materialnametext") == null || row.getString("materialnametext").isEmpty()) {
                row.set("materialnametext", row.get("material.name"));
            }
            if (row.getString("suppliername") == null || row.getString("suppliername").isEmpty()) {
                row.set("suppliername", row.get("supplier.name"));
            }
        }
    }

    /**
     * 由邀请供应商行生成投标供应商行（src_bidopensupplier，未保存）：寻源类型需邀请确认时，只取已确认的行
     *
     * @param projectObj   项目
     * @param inviteRows   邀请供应商行
     * @param supplierList 生成的投标供应商行
     */
    public static void createTenderSupEntry(DynamicObject projectObj, DynamicObjectCollection inviteRows, List<DynamicObject> supplierList) {
        boolean needConfirm = projectObj.getBoolean("srctype.isneedinvite");
        // Numbering continues after the rows already stored for the project. Example: 3 stored
        // rows give new seq values 4, 5 and so on.
        int seq = QueryServiceHelper.query("src_bidopensupplier", "id",
                new QFilter("billid", "=", projectObj.getPkValue()).toArray()).size() + 1;
        for (DynamicObject inviteRow : inviteRows) {
            // When confirmation is required, unconfirmed rows are skipped and don't use up a seq
            // number.
            if (needConfirm && !inviteRow.getBoolean("isconfirm")) {
                continue;
            }
            DynamicObject tenderRow = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
            tenderRow.set("billid", projectObj.getPkValue());
            tenderRow.set("supplier", inviteRow.get("supplier"));
            tenderRow.set("package", inviteRow.get("package"));
            tenderRow.set("seq", seq++);
            // Rows are only added to supplierList, and saving is left to the caller.
            supplierList.add(tenderRow);
        }
    }
}
