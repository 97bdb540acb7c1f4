/*
 * Checks contract entry rows before a push-down to a purchase order, then returns the name of the
 * configured target ("XK" or "EAS"). validate checks the selected grid rows, or every row when
 * none is selected, using validateQty, validateReqSource and SupplierUtil. Quantity and
 * potential-supplier messages collect in one StringBuilder and cancel the operation after the
 * loop. A mixed request source or a supplier that fails isBdSupplier stops the check at once and
 * returns "". When the supplier check passes, the source and the selected entry ids are cached in
 * the page.
 */
package kd.scm.src.formplugin.ext;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcContractToOrderValidator implements IExtendPlugin {
    /**
     * 合同下推采购订单
     *
     * @param view form视图
     * @param args args
     * @return 云类型
     */
    public String validate(IFormView view, BeforeDoOperationEventArgs args) {
        StringBuilder sb = new StringBuilder();
        if (view != null) {
            EntryGrid grid = (EntryGrid) view.getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            // Maps each grid row index to its position in the selection. For example, selection
            // [4, 1] gives {4→0, 1→1}, so row 1's entry id goes into slot 1 of selectEntryId.
            Map<Integer, Integer> selectMap = new HashMap<>(selectRows.length);
            DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (int i = 0; i < selectRows.length; i++) {
                selectMap.put(selectRows[i], i);
            }
            // Its length is the selection size, so with no selection an empty JSON array is cached
            // under "selectRows".
            long[] selectEntryId = new long[selectRows.length];
            boolean flag = true;
            String source = "";
            boolean isSelect = false;
            if (selectRows != null && selectRows.length > 0) {
                isSelect = true;
            }
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject info = entryentity.get(i);
                // With no selection every row is checked; otherwise only rows found in selectMap
                // are checked.
                if (!isSelect || selectMap.containsKey(i)) {
                    if (isSelect) {
                        long entryId = info.getLong("id");
                        selectEntryId[selectMap.get(i)] = entryId;
                    }
                    flag = SupplierUtil.isBdSupplier(info);
                    if (!flag) {
                        // Stops at the first row that fails the supplier check, so later rows are
                        // never checked, and the else branch below returns "".
                        break;
                    }
                    if (SupplierUtil.isQZGYS(info.getLong("supplier_id"))) {
                        sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行供应商为潜在供应商", "SrcContractToOrderValidator_3", "scm-src-formplugin", new Object[0]),
                                info.getInt("seq"))).append("\r\n");
                    }
                    validateQty(view, info, sb);
                    String reqsource = info.getString("reqsource");
                    source = validateReqSource(args, source, reqsource);
                    // validateReqSource cancels when this row's source differs from the one kept
                    // so far, and nothing is cached.
                    if (args.isCancel()) {
                        view.showErrorNotification(ResManager.loadKDString("多种数据来源的申请单无法下推采购订单", "SrcContractToOrderValidator_1", "scm-src-formplugin", new Object[0]));
                        return "";
                    }
                }
            }
            // Quantity and supplier messages cancel here, but the cache is still written below and
            // a target name is still returned.
            if (!StringUtils.isBlank(sb.toString())) {
                args.setCancel(true);
                view.showErrorNotification(sb.toString());
            }
            if (flag) {
                // 缓存数据来源
                view.getPageCache().put("source", source);
                view.getPageCache().put("selectRows", JacksonJsonUtil.toJSON(selectEntryId));
            } else {
                view.showErrorNotification(ResManager.loadKDString("先维护正式供应商数据后再关联生成采购订单", "SrcContractToOrderValidator_2", "scm-src-formplugin", new Object[0]));
                return "";
            }
        }

        if (ApiConfigUtil.hasXKScmConfig()) {
            return "XK";
        }
        return "EAS";
    }

    /**
     * Keeps the first non-blank request source and cancels on any later different value. For
     * example, sources "A", "A", "B" keep "A" and cancel at the third row.
     */
    protected String validateReqSource(BeforeDoOperationEventArgs args, String source, String reqsource) {
        if (StringUtils.isBlank(source)) {
            source = reqsource;
        } else if (!source.equals(reqsource)) {
            args.setCancel(true);
        }
        return source;
    }

    /**
     * Under EAS configuration the base quantities and the row's own iscontrolqty are read.
     * Otherwise qty and orderqty are used and control stays on. The remainder qty − orderqty goes
     * to showMessage.
     */
    protected void validateQty(IFormView view, DynamicObject info, StringBuilder sb) {
        boolean iscontrolqty = true;
        boolean isEas = ApiConfigUtil.hasEASScmConfig();
        BigDecimal qty;
        BigDecimal orderqty;
        if (info != null && view != null) {
            if (isEas) {
                qty = info.getBigDecimal("cfmbaseqty");
                orderqty = info.getBigDecimal("orderbaseqty");
                iscontrolqty = info.getBoolean("iscontrolqty");
            } else {
                qty = info.getBigDecimal("qty");
                orderqty = info.getBigDecimal("orderqty");
            }
            BigDecimal subtract = qty.subtract(orderqty);
            showMessage(subtract, iscontrolqty, sb, isEas, info);
        }
    }

    private void showMessage(BigDecimal subtract, boolean iscontrolqty, StringBuilder sb, boolean isEas, DynamicObject info) {
        // Adds a message only outside EAS with control on, when nothing remains to order. For
        // example, qty 10 with orderqty 10 gives 0 and fails, while orderqty 7 gives 3 and passes.
        if (iscontrolqty && subtract.compareTo(BigDecimal.ZERO) <= 0 && !isEas) {
            sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行,数量不符合下推规则，请确保下推后关联订单数量不大于定标数量", "SrcContractToOrderValidator_4", "scm-src-formplugin", new Object[0]),
                    info.getInt("seq"))).append("\r\n");
        }
    }
}
