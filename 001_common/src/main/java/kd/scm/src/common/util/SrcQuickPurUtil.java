/*
 * Reads sourcing-project data around quick purchase. One method decides from a form view whether
 * its bill belongs to a quick-purchase project. Two others list the distinct suppliers, or the
 * distinct package and supplier groups, found on a project's tender bills. Both list methods use
 * one query helper, so they see the same tender rows in id order and keep the order in which each
 * key first appears.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 快速采购的公共方法
 */
public class SrcQuickPurUtil {

    /**
     * 是否快速采购：页面（组件页面取其单据页面）为所列单据之一，且其项目（单据的 project，否则与单据同 id 的项目）为快速采购
     *
     * @param view       页面
     * @param entityKeys 单据标识，如 src_decision
     * @return 是否快速采购
     */
    public static boolean isQuickPurchase(IFormView view, List<String> entityKeys) {
        IFormView billView = null == view.getParentView() ? view : view.getParentView();
        if (!entityKeys.contains(billView.getEntityId())) {
            return false;
        }
        DynamicObject billObj = billView.getModel().getDataEntity();
        Object projectId = null == billObj.getDynamicObject("project") ? billObj.getPkValue() : billObj.getDynamicObject("project").getPkValue();
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        // A key that loads no src_project record gives false here rather than passing null on to
        // SrcProjectUtil.isQuickPur.
        return null != projectObj && SrcProjectUtil.isQuickPur(projectObj);
    }

    /**
     * 项目投标单（tnd_tenderbill）的供应商，每个一次
     *
     * @param projectId 项目id
     * @return 供应商id
     */
    public static List<String> getTenderBillF7Supplier(Object projectId) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : tenderBills(projectId)) {
            // contains scans the keys found so far, so the loop is quadratic in the number of
            // tender rows; repeated rows of one supplier add nothing after the first.
            if (!keys.contains(row.getString("supplier.id"))) {
                keys.add(row.getString("supplier.id"));
            }
        }
        return keys;
    }

    /**
     * 项目投标单的标段与供应商：标段id|供应商id|供应商名称，每组一次
     *
     * @param projectId 项目id
     * @return 标段与供应商
     */
    public static List<String> getTenderBillF7SupplierAndPackage(Object projectId) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : tenderBills(projectId)) {
            // Example: rows (package 5, supplier 7, S1) twice and (package 6, supplier 7, S1) once
            // give two keys, "5|7|S1" and "6|7|S1".
            String key = row.getString("package.id") + "|" + row.getString("supplier.id") + "|" + row.getString("supplier.name");
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static List<DynamicObject> tenderBills(Object projectId) {
        // Only the three fields the two callers read are selected, and ordering by id makes
        // repeated calls return keys in the same order.
        return QueryServiceHelper.query("tnd_tenderbill", "package.id,supplier.id,supplier.name",
                new QFilter("project", "=", projectId).toArray(), "id");
    }
}
