/*
 * Removes the results of an earlier opening before a project is opened again. deleteOldData runs a
 * fixed sequence on the project id: it voids the open scoring tasks, deletes the score summaries,
 * the suggestions and their attachments, and the summary scores, then resets the qualification
 * config entries and the push flags. Each step is a protected method keyed by the project id, so a
 * subclass can replace a single step and keep the others.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 重新开标时根据开标项目删除旧数据
 */
public class SrcBidOpenOldDataDelete implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        deleteOldData(context);
    }

    protected void deleteOldData(SrcBidOpenContext context) {
        IFormView view = context.getView();
        long projectId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity());

        // 作废评分任务
        invalidScoreTask(view, projectId);
        // 删除得分汇总
        deleteScoreSummary(view, projectId);
        // 删除意见
        deleteSuggestion(view, projectId);
        // 小结打分
        deleteScoreResult(view, projectId);
        // 更新资审
        updateAptitudeConfig(view, projectId);
        // 更新推送标记
        updateTenderSupplier(view, projectId);

    }

    /**
     * 撤销历史评分任务
     */
    protected void invalidScoreTask(IFormView view, long projectId) {
        // Only tasks of this project whose index base type is neither "4" nor "7" and whose status
        // is not already "E" are loaded; each is set to "E", and nothing is saved when none match.
        QFilter taskFilter = new QFilter("project", "=", projectId);
        taskFilter.and("indextype.basetype", "!=", "4");
        taskFilter.and("indextype.basetype", "!=", "7");
        taskFilter.and("bizstatus", "!=", "E");
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", "bizstatus", taskFilter.toArray());
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("bizstatus", "E");
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    protected void deleteScoreSummary(IFormView view, long projectId) {
        // 删除得分汇总
        QFilter tecFilter = new QFilter("billid", "=", projectId);
        // Technical score summaries are stored with the project id as billid.
        DeleteServiceHelper.delete("src_bidassess_tec", tecFilter.toArray());
    }

    protected void deleteSuggestion(IFormView view, long projectId) {
        // 删除意见
        QFilter sugFilter = new QFilter("billid.project", "=", projectId);
        sugFilter.and("billid.basetype", "!=", "4");
        sugFilter.and("billid.basetype", "!=", "7");
        DeleteServiceHelper.delete("src_scoresuggestionf7", sugFilter.toArray());

        // 删除意见附件
        String billId = String.valueOf(projectId) + '_' + 1;
        QFilter qfilters = new QFilter("finterid", "=", billId);
        qfilters.and("fattachmentpanel", "=", "attachmentpanel");
        qfilters.and("fbilltype", "=", "src_scoresuggestion");
        DeleteServiceHelper.delete("bos_attachment", qfilters.toArray());
    }

    protected void deleteScoreResult(IFormView view, long projectId) {
        // 小结打分
        QFilter bizFilter = new QFilter("billid", "=", projectId);
        DeleteServiceHelper.delete("src_bidassess_biz", bizFilter.toArray());
    }

    /**
     * Deletes index rows of the project, keeping base types "4" and "7" as the task and suggestion
     * steps do.
     */
    protected void deleteIndexF7(IFormView view, long projectId) {
        // 指标
        QFilter indexfilter = new QFilter("billid", "=", projectId);
        indexfilter.and("indextype.basetype", "!=", "4");
        indexfilter.and("indextype.basetype", "!=", "7");
        DeleteServiceHelper.delete("src_indexf7", indexfilter.toArray());
    }

    /**
     * 更新资审（回到初始状态）
     */
    protected void updateAptitudeConfig(IFormView view, long projectId) {
        // Entries not already at status "A" are returned to "A"; when there are none, an empty
        // array is passed to the save.
        QFilter configFilter = new QFilter("billid", "=", projectId);
        configFilter.and("entrystatus", "!=", "A");
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopenconfig", "entrystatus",
                configFilter.toArray());
        for (DynamicObject row : rows) {
            row.set("entrystatus", "A");
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * 更新推送标记（将“是否已推送”字段置为否）
     */
    protected void updateTenderSupplier(IFormView view, long projectId) {
        // Only suppliers flagged as pushed ("1") are loaded, and each is reset to "0" so that the
        // next opening pushes them again.
        QFilter qFilter = new QFilter("billid", "=", projectId);
        qFilter.and("isbidpush", "=", "1");
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", "isbidpush", qFilter.toArray());
        for (DynamicObject row : rows) {
            row.set("isbidpush", "0");
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

}
