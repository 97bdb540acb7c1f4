/*
 * Bill plugin for a bid-opening page shown from a parent bill, whose behaviour depends on the
 * parent's entity id. Before binding, it flags isaptitude for qualification-audit parents and
 * stores the parent view in SrcAppCache under this page's id. After binding, it locks or hides the
 * by-package switch, depending on the parent and on whether packages have already been opened. On
 * submit from a comparison parent, it blocks submission while any valid package row is not yet
 * business-opened.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcBidopen_openEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Without a parent, nothing is set or cached, so isaptitude keeps its default.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            if (Objects.equals(parentView.getEntityId(), "src_aptitudeaudit")) {
                this.getModel().setValue("isaptitude", true);
            } else {
                this.getModel().setValue("isaptitude", false);
            }

            // 父页面放入缓存
            SrcAppCache.put("src_bidopen_open", this.getView().getPageId(), parentView);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) return;

        String entityId = parentView.getEntityId();
        if (Objects.equals(entityId, "src_aptitudeaudit")) {
            // 资审
            if (parentView.getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getVal())) {
                QFilter filters = new QFilter("billid", "=", parentView.getModel().getDataEntity().getPkValue());
                filters.and(new QFilter("isaptopen", "=", "1"));
                if (QueryServiceHelper.exists("src_bidopenpackage", filters.toArray())) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"isbypackage_apt"});
                }
            }
        } else if (Objects.equals(entityId, "src_bidassess") || Objects.equals(entityId, "src_compare") || Objects.equals(entityId, "src_scorertask") || Objects.equals(entityId, "src_predecision")) {
            if (parentView.getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getVal())) {
                QFilter filters = new QFilter("billid", "=", parentView.getModel().getDataEntity().getPkValue());
                // The filter becomes billid = parent key AND (istecopen = 1 OR isbizopen = 1), so
                // either a technical or a business opening of any package locks isbypackage.
                filters.and(new QFilter("istecopen", "=", "1").or("isbizopen", "=", "1"));
                if (QueryServiceHelper.exists("src_bidopenpackage", filters.toArray())) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"isbypackage"});
                }
            }
        } else if (Objects.equals(entityId, "src_decision")) {
            // 定标
            this.getView().setVisible(Boolean.FALSE, new String[]{"isbypackage"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey(); // 操作标识
        // The warning below is shown on this parent view, not on the current page.
        IFormView view = this.getView().getParentView();
        switch (operateKey) {
            case "submit":  //提交
                DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                String parentEntityKey = parentView.getEntityId();
                if ("src_compare".equals(parentEntityKey)) {
                    // Valid package ids are derived from this bill's key. An entry row blocks
                    // submission only when its id is among them and isbizopen is false, and the
                    // first such row cancels the submit.
                    Set<Long> validPkgIds = SrcPurListUtil.getValidPackageIds(SrmCommonUtil.getPkValue(this.getModel().getDataEntity()));
                    for (DynamicObject row : rows) {
                        if (validPkgIds.contains(row.getLong("id"))
                                && !(row.getBoolean("isbizopen"))) {
                            view.showMessage(ResManager.loadKDString("未开标不允许提交", "SrcBidopen_openEdit_0", "scm-src-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
        }
    }
}
