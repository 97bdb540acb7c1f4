/*
 * Lets the current user, acting as scorer or agent, review and submit opinions on a project's
 * scoring tasks. When the form is created, or when project or base type changes, it builds one
 * entry row per task: scorer rows are queried and grouped by task, then merged with any saved
 * opinion for that task. A successful "submit" writes the rows back as opinion records, uploads
 * the panel attachments and logs the operation. It then sets the "operationsubmit" page-cache
 * flag, which beforeClosed checks before letting the form close. Base type "8" switches every
 * entity name to its evaluation variant through isEvaluate.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcBidAssessUtils;

public class SrcSubmitSuggestionEdit extends AbstractFormPlugin implements UploadListener {

    @Override
    public void afterCreateNewData(final EventObject evt) {
        super.afterCreateNewData(evt);
        // setDefaultValue must run first because createEntry and setEnable both read project and
        // basetype from the model.
        setDefaultValue();
        createEntry();
        setEnable();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Attachments are loaded after binding because the bill id is read from the bound view.
        setBillAttachment();
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Closing is blocked only while the cache flag is missing or "0", meaning no successful
        // submit yet, and SrcScoreHelper reports that the project needs a suggestion;
        // afterDoOperation stores "1" before calling close, so that close goes through.
        if (!"0".equals(PdsCommonUtils.object2String(getPageCache().get("operationsubmit"), "0"))
            || !SrcScoreHelper.isNeedSuggestion(getView(), getModel().getDataEntity().getLong("project.id"))) {
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("当前项目需要提交评审意见，请点“提交”按钮。", "SrcSubmitSuggestionEdit_3", "scm-src-formplugin"));
        evt.setCancel(true);
    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        IFormView parentView = this.getView().getParentView();
        // Defaults are filled only when the parent view passes isValidBillType; otherwise project
        // stays empty, getQFilter returns null and the entry stays empty.
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        String baseType = this.getBaseType(paramMap);

        Object project = paramMap.get("project");
        // A project passed in custom params locks both fields; otherwise it falls back to
        // bidbillid of the parent's first score_entry row, and stays null when that entry has no
        // rows.
        if (null != project) {
            this.getView().setEnable(false, "project", "basetype");
        } else {
            DynamicObjectCollection rows = parentView.getModel().getEntryEntity("score_entry");
            if (rows.size() > 0) {
                project = rows.get(0).get("bidbillid");
            }
        }

        this.getModel().setValue("project", project);
        this.getModel().setValue("basetype", baseType);
    }
    
    /**
     * Tests "4", "7" and "8" in that order with isEqualOrContain, and the first match wins; a
     * missing or unmatched param gives "1".
     */
    private String getBaseType(Map<String, Object> paramMap) {
        Object baseTypeObj = paramMap.get("basetype");
        String baseType = null;
        if (PdsCommonUtils.isEqualOrContain(baseTypeObj, "4")) {
            baseType = "4";
        } else if (PdsCommonUtils.isEqualOrContain(baseTypeObj, "7")) {
            baseType = "7";
        } else if (PdsCommonUtils.isEqualOrContain(baseTypeObj, "8")) {
            baseType = "8";
        } else {
            baseType = "1";
        }

        return baseType;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        // Both fields feed the query filter and the task check, so a change rebuilds the entry
        // from scratch and reapplies enabling.
        switch (propertyName) {
            case "project":
            case "basetype":
                createEntry();
                setEnable();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult result = args.getOperationResult();
        // Failed operations and any other operation key return early, leaving the form open and
        // the cache flag unset.
        if (null == result || !result.isSuccess() || !"submit".equals(args.getOperateKey())) {
            return;
        }

        // Opinions are saved before attachments and the log, and the flag is stored before close
        // so beforeClosed does not cancel it.
        this.submitSuggestion();
        this.commitBillAttachment();
        this.recordBizOpLog();

        this.getPageCache().put("operationsubmit", "1");
        PdsCommonUtils.refreshParentView(getView());
        getView().close();
    }

    /**
     * 提交评标/资审意见
     */
    private void submitSuggestion() {
        // Uses the same filter as createEntry, so both maps are keyed by the task ids that the
        // entry rows carry in billid.
        QFilter qfilters = this.getQFilter();
        if (null == qfilters) {
            return;
        }

        boolean isEvaluate = this.isEvaluate();
        String entityName = isEvaluate ? "src_evaluateopinionf7" : "src_scoresuggestionf7";

        Map<Long, List<DynamicObject>> scorerMap = this.getScorerMap(qfilters);
        Map<Long, DynamicObject> suggestionMap = this.getSuggestionMap(qfilters);

        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> suggestionList = new ArrayList<>(rows.size());
        List<DynamicObject> newSuggestionList = new ArrayList<>(rows.size());

        for (DynamicObject row : rows) {
            long billId = row.getLong("billid.id");
            DynamicObject suggestionObj = suggestionMap.get(billId);
            List<DynamicObject> scorerList = scorerMap.get(billId);

            // With no saved opinion, a new record takes the scorer and agent of the first scorer
            // row grouped under that task; an existing record is updated in place.
            if (null == suggestionObj) {
                suggestionObj = BusinessDataServiceHelper.newDynamicObject(entityName);
                suggestionObj.set("scorer", scorerList.get(0).getLong("scorer.id")); // 第一个评委
                suggestionObj.set("agent", scorerList.get(0).getLong("agent.id")); // 第一个评委的代理人
                suggestionObj.set("billid", billId);
                newSuggestionList.add(suggestionObj);
            } else {
                suggestionList.add(suggestionObj);
            }

            suggestionObj.set("scorerscore", row.get("scorerscore"));
            suggestionObj.set("isvalid", row.get("isvalid"));
            
            // Grade is copied only for evaluation (base type "8").
            if(isEvaluate) {
                suggestionObj.set("grade", row.get("grade"));
            }
            
            suggestionObj.set("suggestion", row.get("suggestion"));
            suggestionObj.set("attachment", row.get("attachment"));
        }

        // Updated records and newly created ones are saved in two separate calls.
        PdsCommonUtils.saveDynamicObjects(suggestionList);
        PdsCommonUtils.saveDynamicObjects(newSuggestionList);
    }

    private void createEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel)getView().getModel();
        // Existing rows are cleared first, so a rebuild never keeps stale rows, and with no
        // project the entry stays empty.
        model.deleteEntryData("entryentity");

        QFilter qfilters = this.getQFilter();
        if (null == qfilters) {
            return;
        }

        Map<Long, List<DynamicObject>> scorerMap = this.getScorerMap(qfilters);
        Map<Long, DynamicObject> suggestionMap = this.getSuggestionMap(qfilters);
        boolean isEvaluate = this.isEvaluate();
        
        TableValueSetter ts = new TableValueSetter();
        int index = 0;
        // One row per task id, in HashMap iteration order rather than query order.
        for (Map.Entry<Long, List<DynamicObject>> entry : scorerMap.entrySet()) {
            // The score sums scorerscore over every scorer row of the task, e.g. rows of 40 and 35
            // give 75; the minimum comes from the first row.
            BigDecimal scorerScore = this.getSumScore(entry);
            BigDecimal minScore = entry.getValue().get(0).getBigDecimal("billid.minvalue");

            ts.set("billid", entry.getKey(), index);
            ts.set("scorerscore", scorerScore, index);

            DynamicObject suggestionObj = suggestionMap.get(entry.getKey());
            if (null != suggestionObj) {
                ts.set("isvalid", suggestionObj.get("isvalid"), index);
                ts.set("suggestion", suggestionObj.get("suggestion"), index);
                ts.set("attachment", suggestionObj.get("attachment"), index);
            }

            // 是否有效未设置时，按得分是否达到最低分设置缺省值
            String isValid = PdsCommonUtils.object2String(ts.get("isvalid", index), "0");
            // Example: with no stored validity (or "0"), a score of 75 against a minimum of 60
            // gives "1", and 50 gives "2"; any other stored value is kept.
            if ("0".equals(isValid)) {
                if (scorerScore.compareTo(minScore) >= 0) {
                    ts.set("isvalid", "1", index);
                } else {
                    ts.set("isvalid", "2", index);
                }
            }
            
            if (isEvaluate && null != suggestionObj) {
                ts.set("grade", suggestionObj.get("grade.id"), index);
            }

            index++;
        }
        // All rows are inserted in one batch after the loop.
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    private void setEnable() {
        // Without an open task, the submit button is hidden and the four editable columns are
        // locked; setEnable is given row index -1 for each column.
        if (!this.isExistsScoringTask()) {
            getView().setVisible(false, "submit");
            getView().setEnable(false, -1, "isvalid");
            getView().setEnable(false, -1, "grade");
            getView().setEnable(false, -1, "suggestion");
            getView().setEnable(false, -1, "attachment");
        } else {
            getView().setVisible(true, "submit");
            getView().setEnable(true, -1, "isvalid");
            getView().setEnable(true, -1, "grade");
            getView().setEnable(true, -1, "suggestion");
            getView().setEnable(true, -1, "attachment");
        }
    }

    private QFilter getScoringTaskFilter() {
        long projectId = PdsCommonUtils.object2Long(this.getModel().getValue("project_id"));
        // A zero project id yields no filter, and isExistsScoringTask then returns false.
        if (projectId == 0L) {
            return null;
        }

        // Matches a task bill whose id equals the project id and whose billstatus is "A".
        QFilter qfilters = new QFilter("id", "=", projectId);
        qfilters.and("billstatus", "=", "A");
        return qfilters;
    }

    private boolean isExistsScoringTask() {
        QFilter qfilters = this.getScoringTaskFilter();
        if (qfilters == null) {
            return false;
        }

        String entityName = null;
        try {
            // The grandparent view's entity decides which entity is queried; if that lookup
            // throws, the exception is ignored and entityName stays null.
            entityName = getView().getParentView().getParentView().getEntityId();
        } catch (Exception e) {
        }

        // When the grandparent is absent, a list, the app home or the message center, the entity
        // is chosen by base type: 4, 7 and 8 map to their own entities, anything else to the
        // scorer task.
        if (null == entityName || Objects.equals(entityName, "bos_list")
            || Objects.equals(entityName, "src_apphome") || Objects.equals(entityName, "wf_msg_center")) {
            String baseType = PdsCommonUtils.object2String(this.getModel().getValue("basetype"), "1");
            switch (baseType) {
                case "4":
                    entityName = "src_aptitudeaudit";
                    break;
                case "7":
                    entityName = "src_aptitudeaudit2";
                    break;
                case "8":
                    entityName = "src_expertevaluate";
                    break;
                default:
                    entityName = "src_scorertask";
            }

        }
        return QueryServiceHelper.exists(entityName, qfilters.toArray());
    }

    private BigDecimal getSumScore(Map.Entry<Long, List<DynamicObject>> entry) {
        // Starting from zero means a task with no scorer rows would sum to 0.
        BigDecimal sumScore = BigDecimal.ZERO;
        for (DynamicObject obj : entry.getValue()) {
            sumScore = sumScore.add(obj.getBigDecimal("scorerscore"));
        }
        return sumScore;
    }

    private Map<Long, List<DynamicObject>> getScorerMap(QFilter qfilters) {
        String entityName = this.isEvaluate() ? "src_evaluatetask_scorerf7" : "src_scoretask_scorerf7";

        Map<Long, List<DynamicObject>> scorerMap = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
            "billid.id,billid.minvalue,scorerscore,scorer.id,agent.id", qfilters.toArray());
        if (rows.size() > 0) {
            // Groups scorer rows by task id; an empty query leaves an empty map, so callers
            // produce no rows.
            scorerMap = rows.stream().collect(Collectors.groupingBy(e -> e.getLong("billid.id")));
        }

        return scorerMap;
    }
    
    private Map<Long, DynamicObject> getSuggestionMap(QFilter qfilters) {
        String entityName = this.isEvaluate() ? "src_evaluateopinionf7" : "src_scoresuggestionf7";

        Map<Long, DynamicObject> suggestionMap = new HashMap<>();
        // All fields are loaded so the records can be modified and saved back in submitSuggestion.
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
        if (rows.length > 0) {
            // If several opinions exist for one task, only the first loaded is kept.
            suggestionMap = Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("billid.id"),
                Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        }

        return suggestionMap;
    }

    private QFilter getQFilter() {
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        Object project = model.getValue("project");
        Object baseType = PdsCommonUtils.object2String(model.getValue("basetype"), "1");
        // Null is returned when no project is set, and every caller treats that as "nothing to
        // load".
        if (project == null) {
            return null;
        }

        Set<Long> scoreTaskIds = null;
        // An optional "scoretask" custom param narrows the filter to those task ids; a null or
        // empty set adds no condition.
        if (null != PdsCommonUtils.getCustomParamValue(this.getView(), "scoretask")) {
            scoreTaskIds = PdsCommonUtils.object2Set(PdsCommonUtils.getCustomParamValue(this.getView(), "scoretask"));
        }

        // Base conditions: the project's tasks, business status not "E", and the current user as
        // either scorer or agent.
        QFilter qfilters = new QFilter("billid.project", "=", ((DynamicObject) project).getLong("id"));
        qfilters.and("billid.bizstatus", "!=", "E"); // 排除业务状态为E的评标/评审
        qfilters.and(new QFilter("scorer", "=", RequestContext.get().getCurrUserId())
            .or("agent", "=", RequestContext.get().getCurrUserId()));

        // Base type "7" needs isaptitude2 = 1, and "4" needs isaptitude = 1 with isaptitude2 = 0.
        // "8" adds nothing. Any other value needs both flags at 0 and may exclude index base type
        // "2" when SrcBidAssessUtils says so.
        if (baseType.equals("7")) {
            qfilters.and("billid.isaptitude2", "=", "1");
        } else if (baseType.equals("4")) {
            qfilters.and("billid.isaptitude", "=", "1");
            qfilters.and("billid.isaptitude2", "=", "0");
        } else if (baseType.equals("8")) {
            // 专家评审不按资审标识过滤
        } else {
            qfilters.and("billid.isaptitude", "=", "0");
            qfilters.and("billid.isaptitude2", "=", "0");

            if (SrcBidAssessUtils.isNeedExcludeBizIndex(getModel().getDataEntity().getDynamicObject("project"))) {
                qfilters.and("billid.indextype.basetype", "!=", "2");
            }
        }

        if (null != scoreTaskIds && scoreTaskIds.size() > 0) {
            qfilters.and("billid", "in", scoreTaskIds);
        }

        return qfilters;
    }

    /**
     * 将当前用户上传的单据附件显示到附件面板
     */
    private void setBillAttachment() {
        String entityName = this.isEvaluate() ? "src_evaluateopinion" : "src_scoresuggestion";
        List<Map<String, Object>> attachments =
            AttachmentServiceHelper.getAttachments(entityName, SrcScoreHelper.getBillId(this.getView()), "attachmentpanel", false);
        // No attachments for the bill leaves the panel as it is.
        if (null == attachments || attachments.size() == 0) {
            return;
        }
        List<Map<String, Object>> allAttachments = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment:attachments){
            String creator = PdsCommonUtils.object2String(attachment.get("creator"), "");
            // Only attachments whose creator matches the current user's name are shown; others on
            // the same bill stay hidden.
            if (creator.equals(RequestContext.get().getUserName())){
                allAttachments.add(attachment);
            }
        }
        if (null != allAttachments && allAttachments.size() > 0) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanel");
            attachmentPanel.bindData(allAttachments);
        }
    }

    /**
     * 保存附件
     */
    protected void commitBillAttachment() {
        String entityName = this.isEvaluate() ? "src_evaluateopinion" : "src_scoresuggestion";
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanel");
        List<Map<String, Object>> attachments = (List<Map<String, Object>>)attachmentPanel.getAttachmentData();

        // An empty panel uploads nothing.
        if (null == attachments || attachments.size() == 0) {
            return;
        }

        // Temporary attachments are converted before upload under the bill id and the
        // "attachmentpanel" key.
        AttachmentUtils.convertTempAttachments(attachments);
        AttachmentServiceHelper.upload(entityName, SrcScoreHelper.getBillId(this.getView()), "attachmentpanel", attachments);
    }

    @Override
    public void afterRemove(final UploadEvent evt) {
        String entityName = this.isEvaluate() ? "src_evaluateopinion" : "src_scoresuggestion";

        // Removed files are matched by name only, so every bos_attachment record of this bill,
        // panel and entity with one of those names is deleted.
        List<String> fileNames = new ArrayList<>(8);
        for (Object url: evt.getUrls()) {
            fileNames.add((String) ((Map)url).get("name"));
        }

        QFilter qfilters = new QFilter("finterid", "=", SrcScoreHelper.getBillId(this.getView()));
        qfilters.and("fattachmentpanel", "=", "attachmentpanel");
        qfilters.and("fbilltype", "=", entityName);
        qfilters.and("fattachmentname", "in", fileNames);

        DeleteServiceHelper.delete("bos_attachment", qfilters.toArray());
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registering here is what routes panel removals to afterRemove.
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * 记录业务操作日志
     */
    public void recordBizOpLog() {
        Map<String, Object> paramMap = new HashMap<>(16);

        long projectId = getModel().getDataEntity().getLong("project.id");
        // The project id is written as both project and billid.
        paramMap.put("project", projectId);

        paramMap.put("billid", projectId);

        paramMap.put("entitykey", getView().getEntityId());

        String basetType = getModel().getDataEntity().getString("basetype");
        // opkey carries the raw base type code, and optype wraps the text from ComboEditUtils for
        // that code between the "submit" and "opinion" resource strings.
        paramMap.put("opkey", basetType);
        String opName = ComboEditUtils.getComboKeyByValue(getModel().getDataEntity(), "basetype", basetType);
        StringBuilder sb =
            new StringBuilder(ResManager.loadKDString("提交", "SrcSubmitSuggestionEdit_0", "scm-src-formplugin")).append(opName)
                .append(ResManager.loadKDString("意见", "SrcSubmitSuggestionEdit_1", "scm-src-formplugin"));

        paramMap.put("optype", sb.toString());

        String description =
            ResManager.loadKDString("评委提交评标/资审意见。", "SrcSubmitSuggestionEdit_2", "scm-src-formplugin");
        paramMap.put("reason", description);

        PdsBizOperateLogUtils.recordBizOpLog(paramMap);
    }

    public boolean isEvaluate() {
        // Evaluation mode is base type "8" only; every other value uses the scoring entities.
        return "8".equals(this.getModel().getDataEntity().getString("basetype"));
    }
}
