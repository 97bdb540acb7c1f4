/*
 * Helpers for decision bills and their summary pages. They check confirmation status in the
 * database, split an entry amount over its sub-entries by sign rate, and manage the parent's
 * summed amounts. Totals from the `src_decisionsum_sup` page, found through `SrcAppCache`, are
 * written into the model unless the sums were marked as hand-edited. `clearSumTaxAmount` zeroes
 * the sums and sets that mark, which stops `saveAmount` from overwriting them.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 决标单据类辅助工具
 *
 */
public class SrcDecisionUtil {

    /**
     * Queries `src_decision` instead of reading the in-memory status. For a component, the parent
     * id is added as an alternative id, and `cfmstatus` "B" is required.
     */
    public static boolean isDecisionConfirm(DynamicObject billObj, boolean isComponent) {
        long billId = SrmCommonUtil.getPkValue(billObj);
        QFilter qFilter = new QFilter("id", "=", billId);
        if (isComponent) {
            long parentId = billObj.getLong("parentid");
            qFilter.or("id", "=", parentId);
        }
        qFilter = qFilter.and("cfmstatus", "=", "B");
        return QueryServiceHelper.exists("src_decision", new QFilter[]{qFilter});
    }


    public static void setSubEntryEntityAmount(final IDataModel model, int index,
                                               final DynamicObject obj, BigDecimal newValue,
                                               String keyName) {
        // Selects the parent entry row first, so the sub-entry indices below refer to that row's
        // sub-entries.
        model.setEntryCurrentRowIndex("entryentity", index);
        DynamicObjectCollection subObjs = obj.getDynamicObjectCollection("subentryentity");
        for (int i = 0; i < subObjs.size(); i++) {
            // Each sub-entry gets `signrate` percent of `newValue`. For example, `signrate` 30 and
            // `newValue` 200 give 60.
            model.setValue(keyName, subObjs.get(i).getBigDecimal("signrate")
                    .multiply(newValue).divide(new BigDecimal(100)), i);
        }
    }

    /**
     * 将父页面合计金额清零，并标记为已手动编辑
     *
     * @param view
     */
    public static void clearSumTaxAmount(final IFormView view) {
        IFormView parentView = view.getParentView();
        if (Objects.isNull(parentView))
            return;
        // Acts only when both sums already hold values. Setting `isedited` marks the sums as
        // manual, and `setDataChanged(false)` keeps the parent from showing as modified by this
        // reset.
        if (null != parentView.getModel().getValue("sumtaxamount") && null != parentView.getModel().getValue("sumamount")) {
            parentView.getModel().setValue("sumtaxamount", 0);
            parentView.getModel().setValue("sumamount", 0);
            parentView.getModel().setValue("isedited", Boolean.TRUE);
            parentView.getModel().setDataChanged(false);
            view.sendFormAction(parentView);
        }
    }

    /**
     * 保存金额
     *
     * @param view
     * @param dataModel
     */
    public static void saveAmount(final IFormView view, final IDataModel dataModel) {
        // Without a cached or open supplier summary page, nothing is totalled.
        String supPageId = SrcAppCache.get("src_decisionsum_sup", String.class, view);
        if (StringUtils.isBlank(supPageId))
            return;
        IFormView supFormView = view.getView(supPageId);
        if (null == supFormView) {
            return;
        }
        DynamicObject obj = supFormView.getModel().getDataEntity(true);
        String sumType = obj.getString("sumtype");
        // Totals are computed only for `sumtype` "2" and only while the sums are not marked as
        // edited.
        if (Objects.equals(sumType, "2") && !dataModel.getDataEntity().getBoolean("isedited")) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
            // Sums `taxamount` over all supplier rows. For example, 100 + 50 = 150. A zero total
            // is not written, so a previous value stays.
            BigDecimal sumTaxAmount = rows.stream().map(row -> row.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (sumTaxAmount.compareTo(BigDecimal.ZERO) != 0)
                dataModel.setValue("sumtaxamount", sumTaxAmount);
            BigDecimal sumAmount = rows.stream().map(row -> row.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (sumAmount.compareTo(BigDecimal.ZERO) != 0)
                dataModel.setValue("sumamount", sumAmount);
        }
    }

    public static void deleteDefaultvauleLog(final long projectId) {
        QFilter qfilter = new QFilter("billid", "=", projectId);
        // Deletes every `pds_setdefaultvaule` record whose `billid` is the project id.
        DeleteServiceHelper.delete("pds_setdefaultvaule", qfilter.toArray());
    }
}
