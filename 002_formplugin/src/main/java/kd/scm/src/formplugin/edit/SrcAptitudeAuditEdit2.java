/*
 * Drives an editing form for a qualification review whose primary key is also used as the project
 * id by every lookup, notification and score page it opens. Before data binds, it fills in any
 * missing template, bill status and business status, and it locks the supplier type when required.
 * The "notify" toolbar item only shows a confirmation, and the actual notification runs in
 * confirmCallBack, matched by the callback id "notify". After an operation, the key chooses
 * between opening the score-assist page, opening the score-analysis list, refreshing the form or
 * closing it. The score-assist page is opened with a close callback, so closedCallBack refreshes
 * the form when it closes.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * Description: 资质会审
 */
public class SrcAptitudeAuditEdit2 extends AbstractBillPlugIn {

    private static String NOT_SHOW_MESSAGE = "notShowMessage";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // Runs before binding, so the defaults written here are already in the model when the form
        // first shows its fields.
        setDefaultValue();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The bill's own primary key doubles as the project id for the clarification list filter
        // below.
        long billId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        switch (key) {
            case "notify":
                // The listener is keyed by the item key, so confirmCallBack later receives
                // "notify" as the callback id and does the real work there.
                getView().showConfirm(
                        ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcAptitudeAuditEdit2_0", "scm-src-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key));
                // Cancelling the click stops anything else bound to the item from running now;
                // notification waits for the user's answer.
                evt.setCancel(true);
                break;
            case "todotask":
                QFilter qFilter = new QFilter("project", "=", billId);
                OpenFormUtils.openListPage(getView(), "src_memberclarify", ShowType.MainNewTabPage, null, qFilter, null);
                break;
            default:
                break;

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Score tasks are deleted on every change of supplier type, whatever the old and new
            // values are.
            case "suppliertype":
                // 供应商类型变更后删除评分任务
                SrcAptitudeUtils.deleteScoreTask(this.getView());
                break;
        }
    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        // Records whether any default was written, so the model is marked dirty only when this
        // method actually changed something.
        boolean isChanged = false;
        // 设置模板
        if (getModel().getValue("template") == null) {
            // The default template is applied only when none is set, so a bill that already has a
            // template keeps it.
            TemplateUtil.setDefaultTemplate(getModel(), PdsBizNodeEnums.APTITUDEAUDIT2.getValue());
            isChanged = true;
        }

        // 单据状态

        if (StringUtils.isBlank(getModel().getValue("billstatus"))) {
            getModel().setValue("billstatus", BillStatusEnum.SAVE.getVal());
            isChanged = true;
        }

        // 业务状态

        if (StringUtils.isBlank(getModel().getValue("bizstatus"))) {
            getModel().setValue("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
            isChanged = true;
        }

        // The flow id comes from the source-type reference; the flow-config extension parameter
        // "ismanualscoretask" is read for that flow and this bill, with false as the fallback.
        long sourceFlowId = SrmCommonUtil.getPkValue(getModel().getDataEntity().getDynamicObject("srctype"));
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
                "ismanualscoretask", false, SrmCommonUtil.getPkValue(getModel().getDataEntity())));
        // 面向供应商打开或手工评分任务时默认按供应商打分
        if (PdsCommonUtils.isOpenBySupplier(this.getModel().getDataEntity()) || isManualScoreTask) {
            // Unlike the other defaults, this one does not check for an existing value: it
            // overwrites any saved supplier type with "3" and disables the field on every load
            // that meets the condition.
            getModel().setValue("suppliertype", "3");

            getView().setEnable(false, "suppliertype");
            isChanged = true;
        }

        if (isChanged) {
            // Marks the written defaults as unsaved changes of the bill.
            getModel().setDataChanged(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // "bidresult" only opens the bid-assessment result page here; the event is not cancelled,
        // so the operation itself still proceeds.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {

            case "bidresult":
                SrcBidAssessUtils.openBidAssessResult(getView());
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());

        // Both score pages receive basetype "7"; the project id is added only when the bill has a
        // positive key.
        Map<String, Object> paramMap = new HashMap<String, Object>(4);
        paramMap.put("basetype", "7");
        switch (opKey) {
            case "aptitudehelper"://打分
                if (result.isSuccess()) {
                    // With a zero or negative key, the score-assist page opens without a project
                    // parameter.
                    if (projectId > 0L) {
                        paramMap.put("project", projectId);
                    }
                    // The close-callback id "aptitudehelper" is what closedCallBack matches to
                    // refresh this form once the assist page closes.
                    OpenFormUtils.openDynamicPage(getView(), "src_scoreassist", ShowType.MainNewTabPage,
                            paramMap, new CloseCallBack(this, "aptitudehelper"));
                }
                break;
            case "aptitudeanalyse"://评分分析
                if (result.isSuccess()) {
                    if (projectId > 0L) {
                        QFilter qFilter = new QFilter("project", "=", projectId);
                        // With a positive key the analysis list is filtered to this project;
                        // otherwise it opens with the same parameters and no filter.
                        OpenFormUtils.openListPage(getView(), "src_scoreanalyse", ShowType.MainNewTabPage, paramMap, qFilter,
                                null);
                    } else {
                        OpenFormUtils.openListPage(getView(), "src_scoreanalyse", ShowType.MainNewTabPage, paramMap, null,
                                null);
                    }
                }
                break;
            case "allopen":
            case "tecopen":
            case "bizopen":
            case "recalculate":
                // These four operations change data on the server, so the form is reloaded to show
                // the new values.
                getView().invokeOperation("refresh");
                break;
            case "exit":
                // The parent is refreshed first because the view is closed right after.
                PdsCommonUtils.refreshParentView(getView());
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "aptitudehelper":
                //刷新页面
                getView().invokeOperation("refresh");
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "notify":
                // Only a Yes result continues to the notification; any other answer ends the
                // callback with no message.
                if (evt.getResult() != MessageBoxResult.Yes) {
                    return;
                }
                long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                // A zero key ends the callback quietly, because there is no project to notify
                // members of.
                if (projectId == 0) {
                    return;
                }
                // The returned map carries a Boolean under "succed" and a text under "message"; on
                // success the form is also refreshed, while on failure only a tip is shown.
                Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(getView(), projectId, "src_project_man");
                if ((Boolean) notifyMap.get("succed")) {
                    this.getView().showSuccessNotification(notifyMap.get("message").toString());
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showTipNotification(notifyMap.get("message").toString());
                }
                break;
            default:
                break;
        }
    }

}
