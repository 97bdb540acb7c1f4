/*
 * Bill plugin for the bid-open bill that routes toolbar clicks and finished operations to related
 * pages, all keyed by this bill's primary key. Clicks for the award scheme, scoring, comparison
 * and pending clarifications cancel themselves while the bill has no key yet, and otherwise open
 * the target page. The notify item only asks for confirmation; the real work happens later in
 * confirmCallBack. The answer and aptitude operations open the question list and the qualification
 * audit bill once the operation has completed.
 */
package kd.scm.src.formplugin.edit;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;

public class SrcBidopenEdit extends AbstractBillPlugIn {

    private static final String PARITYSCHEME = "parityscheme";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after the operation has executed, so pages open only for the two keys below; every
        // other key falls through untouched.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "answer":
                PdsQuestionFacade.openQuestionList(getView(), getModel(), "src_question", true);
                break;
            case "aptitude":
                // Opens the audit bill in edit mode in a new main tab, passing this bill's own
                // primary key as the audit bill id.
                OpenFormUtils.openBillPage(getView(), "src_aptitudeaudit", getModel().getDataEntity().getPkValue(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // An earlier handler may already have vetoed the click, and then nothing is opened.
        if (evt.isCancel()) {
            return;
        }
        String key = evt.getItemKey();
        long projectId = 0L;
        switch (key) {
            case PARITYSCHEME:// 查看定标方案
                long pk = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                // A zero key means the bill has not been saved yet, so the click is cancelled;
                // otherwise the scheme list opens without any filter.
                if (pk == 0L) {
                    evt.setCancel(true);
                    return;
                }
                OpenFormUtils.openListPage(getView(), "src_pattern", ShowType.MainNewTabPage, null, null, null);
                break;
            case "notify":
                // showConfirm does not wait for the answer, so the click is cancelled right after
                // it, and the notification runs only if the user confirms, through confirmCallBack
                // with id notify.
                this.getView().showConfirm(ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcBidopenEdit_0", "scm-src-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("notify"));
                evt.setCancel(true);
                break;
            case "bar_assess":// 查看打分
                long assessId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                if (assessId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                OpenFormUtils.openBillPage(getView(), "src_bidassess", assessId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            case "todotask":// 查看待办
                // Here the bill key serves as the project id, and the clarification list is
                // filtered on it, so a bill with key 1001 shows only the rows whose project is
                // 1001.
                projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                if (projectId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                QFilter qFilter = new QFilter("project", "=", projectId);
                OpenFormUtils.openListPage(getView(), "src_memberclarify", ShowType.MainNewTabPage, null, qFilter, null);
                break;
            case "bar_compare":// 查看对标
                long compareId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                if (compareId == 0L) {
                    evt.setCancel(true);
                    return;
                }
                OpenFormUtils.openBillPage(getView(), "src_compare", compareId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes ends here, so a dismissed or cancelled dialog sends nothing.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String key = evt.getCallBackId();
        switch (key) {
            case "notify": // 利益关系澄清通知
                long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                if (projectId == 0L) {
                    return;
                }
                // The helper's map is read under succed (cast to boolean) and message; on success
                // the message is shown and the view is refreshed so the bill reloads, and on
                // failure only a tip is shown.
                Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(getView(), projectId, "src_project_reference");
                if ((boolean) notifyMap.get("succed")) {
                    getView().showSuccessNotification(notifyMap.get("message").toString());
                    getView().invokeOperation("refresh");
                } else {
                    getView().showTipNotification(notifyMap.get("message").toString());
                }
                break;
            default:
                break;
        }
    }
}
