/*
 * Backs the section-abandon popup. Before binding, it caches the parent view under
 * "src_projectend" with this page's id and copies the parent's project id into the popup header.
 * After the "donothingskip" operation, it opens that project's src_project bill in audit status in
 * a new main tab.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 标段流标弹框  界面插件
 */

public class SrcBidProjectEndEntryEdit extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (parentView == null) {
            return;
        }
        SrcAppCache.put("src_projectend", this.getView().getPageId(), parentView);
        DynamicObject dataEntity = parentView.getModel().getDataEntity();
        // 获取当前项目的id
        String project = dataEntity.getString("project.id");
        // 设置流标弹出框单据头的项目为bos列表的项目
        this.getModel().setValue("project", project);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        // Here the direct parent is used, not the lookup through SrcBidChangeUtil; without a
        // parent, no page is opened.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        DynamicObject dataEntity = parentView.getModel().getDataEntity();
        // 获取当前项目的id
        String project = dataEntity.getString("project.id");
        switch (opKey) {
            case "donothingskip":
                // Any other operation key opens nothing.
                OpenFormUtils.openBillPage(this.getView(), "src_project", project, BillOperationStatus.AUDIT, ShowType.MainNewTabPage, null, null);
        }
    }
}
