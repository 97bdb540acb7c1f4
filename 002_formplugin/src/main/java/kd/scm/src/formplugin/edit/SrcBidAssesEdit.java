/*
 * Drives an edit form for bid assessment that is built from component sub-views, with the bill's
 * primary key used as the project id. Toolbar clicks show a notify confirmation, open the
 * member-clarification list, or save the bid-opening component before an open action. Before
 * "audit", the offline scores in the technical-summary component are checked. A zero score shows a
 * Yes/No prompt and cancels the audit. confirmCallBack then sets the page-cache flag "audit",
 * re-invokes the audit so the check is skipped, and clears the flag. After "save", it lists the
 * offline score tasks whose score is zero or below, and other operation keys open related bills,
 * lists or pages.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * Description:评标编辑界面
 *
 */
public class SrcBidAssesEdit extends PdsBillCompTplEdit {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {


        String key = evt.getItemKey();
        // The bill key is read once and used as the project id in the filter below.
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        switch (key) {
            case "notify":
                getView().showConfirm(
                        ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcBidAssesEdit_4", "scm-src-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key));
                // The click is cancelled; notification happens only in confirmCallBack after the
                // user answers.
                evt.setCancel(true);
                break;

            case "todotask":
                QFilter qFilter = new QFilter("project", "=", projectId);
                OpenFormUtils.openListPage(getView(), "src_memberclarify", ShowType.MainNewTabPage, null, qFilter, null);
                break;
            //开标前先保存开标组件中的数据
            case "bar_allopen":
            case "bar_tecopen":
                // The bid-opening component may not be on this form's template; when it is absent
                // there is nothing to save, and the open action goes ahead unchanged.
                IFormView compView = SrcComponentUtil.getComponentView(this.getView(), "src_bidopen_open");
                if (Objects.nonNull(compView)) {
                    compView.invokeOperation("save");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());

        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {

            // The page-cache flag is non-null only while confirmCallBack re-invokes the audit
            // after the user has accepted a zero score, so the check runs once per user-started
            // audit.
            case "audit":
                //确认后重新提交审核时不再校验
                if (getPageCache().get("audit") == null) {
                    // 校验线下评估得分是否有为0的数据
                    this.verifyInputScore(evt);
                }
                break;
            case "score"://评分任务
                if (projectId > 0L) {
                    QFilter qFilter = new QFilter("id", "=", projectId);
                    OpenFormUtils.openListPage(getView(), "src_scorertask", ShowType.MainNewTabPage, null, qFilter, null);
                } else {
                    OpenFormUtils.openListPage(getView(), "src_scorertask", ShowType.MainNewTabPage, null, null, null);
                }
                break;
            case "purlist"://采购清单
                // Purchase-list rows are restricted to this project, rows that have a supplier,
                // and rows whose entry status is greater than the to-quote value.
                QFilter qFilter = new QFilter("project", "=", projectId);
                qFilter.and("supplier", ">", 0);
                qFilter.and("entrystatus", ">", ProjectStatusEnums.TOQUOTE.getValue());
                OpenFormUtils.openListPage(getView(), "src_supplierpurlist", ShowType.MainNewTabPage, null, qFilter, null);
                break;
            case "bidresult":
                SrcBidAssessUtils.openBidAssessResult(getView());
                break;
            default:
                break;
        }
    }

    /**
     * 线下评估得分有为0的数据时提示确认并取消本次操作
     *
     * @param evt
     *            事件
     */
    private void verifyInputScore(BeforeDoOperationEventArgs evt) {

        // The technical-summary component stores its page id in the app cache; if it is blank,
        // that component is not open and no check is made.
        String bidAssessPageId = (String) SrcAppCache.get("src_bidassess_tecsum", String.class, getView());
        if (StringUtils.isBlank(bidAssessPageId)) {
            return;
        }
        IFormView bidAssessView = this.getView().getView(bidAssessPageId);
        // The check reads the component's live model, not stored data, so scores that were typed
        // in but not yet saved are included.
        DynamicObject obj = bidAssessView.getModel().getDataEntity(true);

        String scoreType = obj.getString("scoretype");
        // Only score type "2" is checked. The loop stops at the first row whose input score equals
        // zero, so one prompt appears at most, however many rows are zero.
        if (Objects.equals(scoreType, "2")) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                if (BigDecimal.ZERO.compareTo(row.getBigDecimal("inputscore")) == 0) {
                    // The callback id "callbackid" plus this plugin route the user's answer to the
                    // matching branch in confirmCallBack.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callbackid", this);
                    getView().showConfirm(
                            ResManager.loadKDString("评估得分(线下)有评分为0，确认提交", "SrcBidAssesEdit_1", "scm-src-formplugin"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                    // Cancelling keeps the first audit attempt from running; it is started again
                    // only from confirmCallBack on Yes.
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            // 确认得分为0后继续审核
            case "callbackid":
                if (evt.getResult() == MessageBoxResult.Yes) {
                    // The flag must be set before invokeOperation so that beforeDoOperation sees
                    // it and skips verifyInputScore on this re-run.
                    getPageCache().put("audit", "audit");
                    this.getView().invokeOperation("audit");
                    // 审核后置空标识，下次提交仍需校验
                    getPageCache().put("audit", null);
                }
                break;
            case "notify":
                // Only a Yes result continues; anything else returns without a message.
                if (evt.getResult() != MessageBoxResult.Yes) {
                    return;
                }
                long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                // A zero key means there is no project to notify members of, so the callback ends
                // quietly.
                if (projectId == 0) {
                    return;
                }
                // The map returned by notifyAllMember holds a Boolean under "succed" and a text
                // under "message"; a success also refreshes the form.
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

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult result = args.getOperationResult();
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());

        Map<String, Object> paramMap = new HashMap<String, Object>(4);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "save":
                // Runs after every save, whether or not the save succeeded, and warns about zero
                // offline scores that are already stored.
                checkInputScoreIsZero();
                break;
            case "aptitude":
                // Opens the qualification-review bill whose key equals this bill's key, in edit
                // mode.
                OpenFormUtils.openBillPage(getView(), "src_aptitudeaudit", getModel().getDataEntity().getPkValue(), BillOperationStatus.EDIT,
                        ShowType.MainNewTabPage, null, null);
                break;
            case "answer": // 维护澄清回复
                PdsQuestionFacade.openQuestionList(this.getView(), this.getModel(), "src_question", true);
                break;
            case "recalculate":
                this.getView().invokeOperation("refresh");
                break;
            case "scorehelper":// 打分
                // The assist page opens only after a successful operation; no close callback is
                // passed, so this form is not refreshed when that page closes.
                if (!result.isSuccess()) {
                    break;
                }
                if (projectId > 0L) {
                    paramMap.put("project", projectId);
                }
                OpenFormUtils.openDynamicPage(getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap, null);
                break;
            default:
                break;
        }
    }

    /**
     * 提示线下评估得分为0的评分任务
     */
    private void checkInputScoreIsZero() {
        long projectId = SrmCommonUtil.getPkValue(this.getModel().getDataEntity());
        // 得分线下
        QFilter filters = new QFilter("project.id", "=", projectId).and("scoretype", "=", "2").and("inputscore", "<=",
                BigDecimal.ZERO);
        // Tasks with index number SYS002, base type "2" or business status "E" are left out of the
        // warning.
        filters.and("indextype.number", "!=", "SYS002");
        filters.and("basetype", "!=", "2");
        filters.and("bizstatus", "!=", "E");
        // Results are sorted by package, supplier type, supplier and index type, so the message
        // lines come out grouped by package.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", "package,suppliertype,supplier,indextype,suppliercode,project",
                filters.toArray(), "package,suppliertype,supplier,indextype");
        if (rows == null || rows.length == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Each task adds one line of the form "package/supplier/index", for example "Lot
        // 1/S001/Price".
        for (DynamicObject row : rows) {
            // 标段
            builder.append(row.getString("package.packagename"));
            builder.append('/');
            // 供应商
            if (row.getBoolean("project.ishidesupplier")) {
                builder.append(row.getString("suppliercode"));
            } else {
                builder.append(row.getString("supplier.name"));
            }
            builder.append('/');
            // 评分项
            builder.append(row.getString("indextype.name"));
            builder.append('\n');
        }
        if (builder.length() > 0) {
            // The first argument puts a line break before the list, so the list starts on its own
            // line below the heading text.
            this.getView().showMessage(String.format(
                    ResManager.loadKDString("这些标段的评估得分(线下)为0，请确认是否正常：%1$s%2$s", "SrcBidAssesEdit_3", "scm-src-formplugin"),
                    '\n', builder));
        }
    }

}
