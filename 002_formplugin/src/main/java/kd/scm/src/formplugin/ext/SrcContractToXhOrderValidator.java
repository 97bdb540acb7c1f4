/*
 * Checks the selected contract entry rows before a push-down to a purchase order, and cancels with
 * a single tip that lists the row sequence numbers at fault. The request-source check runs first,
 * and a mismatch ends validation on its own. Otherwise the checks gather seq lists for fully
 * ordered quantities (skipped when isFAJB is true), empty material, empty exchange rate, material
 * without purchase info in the header org, and potential suppliers. All messages go into one
 * StringBuilder that is shown once at the end.
 */
package kd.scm.src.formplugin.ext;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.src.common.contract.SrcContractUtils;

public class SrcContractToXhOrderValidator implements IExtendPlugin {

    /**
     * 合同下推采购订单前置校验
     *
     * @param view    前端视图
     * @param args        事件参数
     * @param rows 选中的单据体行
     * @param isFAJB 框架采购标识
     */
    public void validate(IFormView view, BeforeDoOperationEventArgs args, DynamicObjectCollection rows, Boolean isFAJB) {
        // Without a view, nothing is checked and the operation is not cancelled.
        if ( null == view) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        validReqsource(rows, sb);
        // Returns early, so the source-mismatch tip is shown alone without the row checks below.
        if ( sb.length() > 0) {
            view.showTipNotification(sb.toString());
            args.setCancel(true);
            return;
        }
        String emptyMaterialIndex = SrcContractUtils.getEmptyMaterialIndex(rows);
        String emptyExrateIndex = getEmptyExrateIndex(rows);
        String excessIndex = "";
        // When isFAJB is true, excessIndex stays empty and no quantity message is added.
        if (!isFAJB) {
            excessIndex = getExcessIndex(rows);
        }
        if (excessIndex.length() != 0) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行关联订单数量大于等于数量，无法下推采购订单。", "SrcContractToXhOrderValidator_4", "scm-src-formplugin", new Object[0]), excessIndex)).append('\n');
        }
        if (emptyMaterialIndex.length() != 0) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行分录物料编码为空，不允许下推采购订单。", "SrcContractToXhOrderValidator_0", "scm-src-formplugin", new Object[0]), emptyMaterialIndex)).append('\n');
        }
        if (emptyExrateIndex.length() != 0) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行分录汇率为空，不允许下推采购订单。", "SrcContractToXhOrderValidator_5", "scm-src-formplugin", new Object[0]), emptyExrateIndex)).append('\n');
        }

        // The header org scopes the lookup of material purchase information for the rows.
        long org = view.getModel().getDataEntity().getLong("org_id");

        String notExistsMaterialPurchaseInfos = SrcContractUtils.isExistsMaterialPurchaseInfoByEdit(rows, org);
        if (notExistsMaterialPurchaseInfos.length() != 0) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行分录物料不存在物料采购信息，请先维护物料采购信息。", "SrcContractToXhOrderValidator_1", "scm-src-formplugin", new Object[0]), notExistsMaterialPurchaseInfos)).append('\n');
        }

        String potentialSupplierIndex = SrcContractUtils.getPotentialSupplierIndex(rows, sb);
        if (potentialSupplierIndex.length() != 0) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行分录供应商为潜在供应商，不允许下推采购订单。", "SrcContractToXhOrderValidator_2", "scm-src-formplugin", new Object[0]), potentialSupplierIndex)).append('\n');
        }
        // Any message from the checks above cancels the operation, and all of them are shown
        // together.
        if ( sb.length() > 0) {
            view.showTipNotification(sb.toString());
            args.setCancel(true);
        }

    }

    /**
     * 验证上游源单是否一致
     *
     * @param rows    选择的数据行
     * @param stringBuilder    错误消息
     */
    private void validReqsource( DynamicObjectCollection rows, StringBuilder stringBuilder ) {
        // A null source counts as its own value. For example, sources "A", "A", "B" add the
        // message at the third row and return, so the message appears once.
        HashSet<String> sourceSet = new HashSet<>();
        for ( DynamicObject row : rows ) {
            String resource = row.getString("reqsource");
            sourceSet.add(resource);
            if (sourceSet.size() > 1) {
                stringBuilder.append(ResManager.loadKDString("上游源单不一致，无法下推采购订单", "SrcContractToXhOrderValidator_3", "scm-src-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 获取数量不足的物料序号
     *
     * @param rows 选择的数据行
     * @return 数量不足的物料序号
     */
    private String getExcessIndex(DynamicObjectCollection rows) {
        // Flags rows whose order quantity already reaches the quantity. For example, qty 5 with
        // orderqty 5 is flagged, but orderqty 4 is not. The seq values are put into a HashSet, so
        // the joined list has no duplicates but need not follow row order.
        List<DynamicObject> excessList = rows.stream().filter(e -> e.getBigDecimal("orderqty").compareTo(e.getBigDecimal("qty")) >= 0).collect(Collectors.toList());
        if (excessList.size() == 0) {
            return "";
        }
        Set<Integer> materialIdSet = excessList.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet());
        return materialIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 获取选中物料中存在汇率为空的物料序号
     *
     * @param rows 选择的物料
     * @return 存在汇率为空的物料序号
     */
    private String getEmptyExrateIndex(DynamicObjectCollection rows) {
        // A null rate and any zero value such as 0.00 both count as empty, because compareTo
        // ignores scale.
        List<DynamicObject> emptyExrateList = rows.stream().filter(e -> e.getBigDecimal("exrate") == null || BigDecimal.ZERO.compareTo(e.getBigDecimal("exrate")) == 0).collect(Collectors.toList());
        if (emptyExrateList.size() == 0) {
            return "";
        }
        Set<Integer> emptyExrateIndexSet = emptyExrateList.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet());
        return emptyExrateIndexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
