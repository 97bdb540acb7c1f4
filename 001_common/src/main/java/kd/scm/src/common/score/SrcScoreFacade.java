/*
 * Entry points for scoring pages. createScoreContext builds the per-page context. prepareCalcData
 * and verifyScoreData run the plugins registered under the simple names ISrcScoreCalcPrepare and
 * ISrcScoreVerifyData, in returned order, over one shared context. The scorer lookups derive the
 * current user's projects, and those projects' purchasing orgs, from src_scoreanalyse rows.
 * scoreReturn sends scored rows back to be scored again.
 */
package kd.scm.src.common.score;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.score.process.ISrcScoreCalcPrepare;
import kd.scm.src.common.score.verify.ISrcScoreVerifyData;

/**
 * 评分公共服务：评分上下文、算分准备与校验，各步骤按接口名注册
 */
public class SrcScoreFacade {

    /**
     * 评分界面的评分上下文
     */
    public static SrcScoreContext createScoreContext(IFormView view) {
        SrcScoreContext context = new SrcScoreContext();
        context.setView(view);
        // Evaluate is true only when the page entity is src_evaluateassist.
        context.setEvaluate(isEvaluateScore(view.getEntityId()));
        return context;
    }

    /**
     * 评分人（当前用户）有评分任务的项目：其评分明细（src_scoreanalyse）的项目
     *
     * @param view 评分界面
     * @return 项目id
     */
    public static Set<Long> getScorerProjectIds(IFormView view) {
        Set<Long> projectIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("scorer", "=", RequestContext.get().getCurrUserId());
        // A project with many scoring rows appears only once; the LinkedHashSet keeps the order in
        // which ids are first seen.
        QueryServiceHelper.query("src_scoreanalyse", "project.id", filter.toArray()).forEach(row -> projectIds.add(row.getLong("project.id")));
        return projectIds;
    }

    /**
     * 评分人有评分任务的项目的采购组织
     *
     * @param view 评分界面
     * @return 采购组织id
     */
    public static Set<Long> getScorerPurOrgIds(IFormView view) {
        Set<Long> orgIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", getScorerProjectIds(view));
        // Runs a second query on the project ids found above; duplicate orgs collapse in the set.
        QueryServiceHelper.query("src_project", "org.id", filter.toArray()).forEach(row -> orgIds.add(row.getLong("org.id")));
        return orgIds;
    }

    /**
     * 是否专家考评的评分界面(src_evaluateassist)：评分对象为专家
     */
    public static boolean isEvaluateScore(String entityId) {
        return "src_evaluateassist".equals(entityId);
    }

    /**
     * 当前评分行的算分准备：注册的 ISrcScoreCalcPrepare
     */
    public static void prepareCalcData(SrcScoreContext context) {
        List<ISrcScoreCalcPrepare> steps = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcScoreCalcPrepare.class.getSimpleName(), null);
        for (ISrcScoreCalcPrepare step : steps) {
            step.process(context);
        }
    }

    /**
     * 当前评分行的校验：注册的 ISrcScoreVerifyData 依次执行
     */
    public static void verifyScoreData(SrcScoreContext context) {
        List<ISrcScoreVerifyData> steps = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcScoreVerifyData.class.getSimpleName(), null);
        // Every step runs even after an earlier one fails; the final verifySucced and
        // verifyMessage reflect all of them.
        for (ISrcScoreVerifyData step : steps) {
            step.process(context);
        }
    }

    /**
     * 评分退回：列表选中的已评分行退回评委重新评分(scored 置为 0)；没有选中或选中的都未评分时取消操作并提示
     */
    public static void scoreReturn(IFormView view, BeforeDoOperationEventArgs args, Object[] pks) {
        // Loads only those selected rows whose scored value is currently 1, so unscored selections
        // are dropped without notice.
        DynamicObject[] rows = BusinessDataServiceHelper.load(view.getEntityId(), "id,scored",
                new QFilter[] {new QFilter("id", "in", pks).and("scored", "=", "1")});
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择已评分的数据。", "SrcScoreFacade_0", "scm-src-common", new Object[0]));
            // Cancelling stops the triggering operation after the tip is shown, and nothing is
            // saved.
            args.setCancel(true);
            return;
        }
        for (DynamicObject row : rows) {
            // For example, selecting 5 rows of which 3 are scored resets and saves those 3 and
            // reports 3.
            row.set("scored", "0");
        }
        SaveServiceHelper.save(rows);
        // The %s in the localized template receives the count of rows that were reset.
        view.showSuccessNotification(String.format(ResManager.loadKDString("已退回%s条评分。", "SrcScoreFacade_1", "scm-src-common", new Object[0]),
                rows.length));
    }
}
