/*
 * Handles a hyperlink click on a purchase-list entry row's cost-detail field by opening the
 * cost-detail bill for that row. It finds the row's bill id, checks that cost detail may be
 * viewed, chooses the cost-detail entity, runs the bill-creation plugin and opens the bill in edit
 * mode in a new main tab. The steps share the ExtPluginContext, which carries the bill id, the
 * entity id and a success flag. Either of the first two steps can clear that flag to stop the
 * chain, so their order must be kept.
 */
package kd.scm.src.common.hyperlink;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.costdetail.PdsCostDetailCreateBill;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 采购清单:标的维护成本明细超链接事件
 */
public class SrcPurListHyperlinkCostDetail implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Only the costdetail field is handled; a click on any other field returns without doing
        // anything.
        switch (context.getHyperLinkClickEvent().getFieldName()) {
            case "costdetail":
                hyperlinkHandle(context);
                break;
        }
    }

    protected void hyperlinkHandle(ExtPluginContext context) {
        getCostDetailBillId(context);
        // Stopping here means a row with no id shows only the save tip and never reaches the
        // cost-detail check, which would show a second tip.
        if (!context.isSucced()) {
            return;
        }
        allowSetCostDetail(context);
        if (!context.isSucced()) {
            return;
        }
        // The entity id must be in the context before creating and opening the bill, because both
        // of those steps read it from there.
        getCostDetailEntityId(context);
        createCostDetailBill(context);
        openCostDetailBill(context);
    }

    protected void getCostDetailBillId(ExtPluginContext context) {
        int index = context.getHyperLinkClickEvent().getRowIndex();
        DynamicObject row = context.getView().getModel().getEntryRowEntity("entryentity", index);
        long billId = PdsCommonUtils.object2Long(row.getPkValue());
        // The row's own primary key is used first; when it converts to 0, srcentryid is tried
        // instead, and only when both are 0 does the click fail.
        if (billId == 0) {
            billId = row.getLong("srcentryid");
        }
        if (billId == 0) {
            context.setSucced(false);
            context.getView().showTipNotification(ResManager.loadKDString("请先保存后再维护成本明细", "SrcPurListHyperlinkCostDetail_4", "scm-src-common", new Object[0]));
        }
        // The id is stored even when it is 0 and the flag is cleared; the caller checks the flag
        // before any later step uses the id.
        context.setBillId(billId);

    }

    protected void allowSetCostDetail(ExtPluginContext context) {
        int index = context.getHyperLinkClickEvent().getRowIndex();
        DynamicObject row = context.getView().getModel().getEntryRowEntity("entryentity", index);
        boolean isOffline = false;
        // Header fields come from the parent view, except when the current view is src_contract,
        // which is read directly.
        IFormView currentView = context.getView().getParentView();
        if ("src_contract".equals(context.getView().getEntityId())) {
            currentView = context.getView();
        }
        // For entities in the not-project list, the source class is reached through the project
        // reference; for others it is read from the header itself.
        if (PdsCommonUtils.getNotProjectBill().contains(currentView.getEntityId())) {
            isOffline = currentView.getModel().getDataEntity().getString("project.sourceclass.number").equals("C011402");
        } else {
            isOffline = currentView.getModel().getDataEntity().getString("sourceclass.number").equals("C011402");
        }

        // The click is blocked only when all three conditions hold: costdetail is "0", the source
        // class does not match, and the entity is not in the allowed list. For example, a row
        // whose costdetail is "1" always passes.
        if ("0".equals(row.getString("costdetail")) && !isOffline
                && !PdsCostDetailUtils.allowSetCostDetailEntitys().contains(currentView.getEntityId())) {
            context.setSucced(false);
            context.getView().showTipNotification(ResManager.loadKDString("该标的未维护成本明细", "SrcPurListHyperlinkCostDetail_5", "scm-src-common", new Object[0]));
        }
    }

    protected void getCostDetailEntityId(ExtPluginContext context) {
        String entityId = "src_costdetail";
        // A src_contract view, or a header whose issrc is true, keeps src_costdetail; any other
        // view with issrc false uses tnd_costdetail.
        if (!context.getView().getEntityId().equals("src_contract") && !context.getView().getModel().getDataEntity().getBoolean("issrc")) {
            entityId = "tnd_costdetail";
        }
        context.setEntityId(entityId);
    }

    protected void createCostDetailBill(ExtPluginContext context) {
        //创建成本明细单
        ExtPluginFactory.executeExtplugin(PdsCostDetailCreateBill.class.getSimpleName(), context, true);
    }

    protected void openCostDetailBill(ExtPluginContext context) {
        Map<String, Object> paramMap = new HashMap<>(4);
        IFormView parentView = context.getView().getParentView();
        // pentitykey is src_contract for a contract view and otherwise the parent's entity id;
        // when there is no parent view the key is left out.
        if (context.getView().getEntityId().equals("src_contract")) {
            paramMap.put("pentitykey", "src_contract");
        } else if (null != parentView) {
            paramMap.put("pentitykey", parentView.getEntityId());
        }
        paramMap.put("billid", context.getBillId());
        paramMap.put("index", context.getHyperLinkClickEvent().getRowIndex());
        OpenFormUtils.openBillPage(context.getView(), context.getEntityId(), context.getBillId(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);

    }
}
