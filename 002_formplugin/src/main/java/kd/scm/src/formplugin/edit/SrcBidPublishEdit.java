/*
 * Handles the tender-publish parent bill. Before binding, it shows the invitation button only when
 * the invite parameter is on and makes the package section visible. Toolbar clicks open the
 * purchase list or the invitation dialog, and block audit when there is no data entity. A
 * successful audit with inviting on reminds the user to send invitations unless isneedinvite is
 * "2". createpackage builds packages from the bill, and a Yes on the "callbackid" confirmation
 * re-runs audit for a saved bill.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.src.common.util.SrcNoticeSupUtil;
import kd.scm.src.common.util.SrcPackageUtil;

/**
 * 标段父单P1招标立项
 *
 */
public class SrcBidPublishEdit extends AbstractBillPlugIn {
    /**
     * Toolbar item keys, compared against the clicked item in beforeItemClick.
     */
    private final static String BAR_PUR_LIST = "barpurlist";
    private final static String BAR_NOTICESUP = "bar_noticesup";// 邀请函


    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // 设置邀请函按钮可见性
        this.setVisibleNoticeSup();

        //包件信息界面必须设置可见
        SrcPackageUtil.setCreatePackageVisible(this.getView());
    }

    /**
     * 设置邀标按钮是否可见
     */
    private void setVisibleNoticeSup() {
        boolean inviteParam = PdsParameterUtils.isInviteByParam(this.getModel());
        // Visibility is the boolean that the invite parameter check returns for the current model;
        // BAR_NOTICESUP holds the same key.
        this.getView().setVisible(inviteParam, new String[] { "bar_noticesup" });
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        final String key = evt.getItemKey();
        // 采购方案需要保存，发标不能为空
        if (StringUtils.equals(key, "bar_audit")) {
            final DynamicObject obj = this.getModel().getDataEntity();
            if (obj == null) {
                evt.setCancel(true);
                return;

            }
        }
        // 采购清单
        if (BAR_PUR_LIST.equals(key)) {
            // The bill's own primary key is used as the purchase-list id, which is opened in edit
            // status in a new main tab.
            final long purlistId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("src_purlist", ShowType.MainNewTabPage,
                OperationStatus.EDIT, purlistId, null, null));
            // 邀请函
        } else if (BAR_NOTICESUP.equals(evt.getItemKey())) {
            final DynamicObject obj = this.getModel().getDataEntity();
            SrcNoticeSupUtil.showNoticeSup(obj, this.getView());
            return;
        }
    }

    /**
     * 处理单据操作后的事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "audit":// 审核

                final OperationResult result = afterDoOperationEventArgs.getOperationResult();
                // A null result counts as failure, so no reminder is sent.
                if (null != result && result.isSuccess()) {
                    // 发标成功后邀请函控制
                    if (PdsParameterUtils.isInviteByParam(this.getModel())) {

                        // 是否邀标,如果是则发送邀请函
                        final String isInvite = this.getModel().getDataEntity().getString("isneedinvite");
                        // 若邀标未发邀请函
                        if (!"2".equals(isInvite)) {
                            final String message = ResManager.loadKDString("发标成功，请及时发送邀请函，否则供应商将无法投标。",
                                "SrcBidPublishEdit_2", "scm-src-formplugin");
                            SrcNoticeSupUtil.notifySupplier(this.getView(), this.getModel().getDataEntity(), opKey, null, message);
                        }
                    }
                }
                break;
            case "createpackage":
                // Packages are built from the current data entity once the operation has run.
                SrcPackageUtil.createPackage(this.getView(),this.getModel().getDataEntity());
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (StringUtils.equals("callbackid", event.getCallBackId())) {
            // Only a Yes answer to the "callbackid" box goes on; other answers or boxes do
            // nothing.
            if (event.getResult() == MessageBoxResult.Yes) {// 是
                // 断定非新增
                long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
                // An id of 0 means the bill hasn't been saved, so there is nothing to audit.
                if (billId == 0) {
                    return;
                }
                // The bill is reloaded from src_bidpublish to confirm it still exists before audit
                // is invoked.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(billId, "src_bidpublish");
                if (obj == null) {
                    return;
                }
                this.getView().invokeOperation("audit");
            }
        }
    }
}
