/*
 * Checks before a synthetic calculation that bid evaluation is done, setting the context to failed
 * with a message otherwise. A chain of early returns limits the check to one source class and
 * skips certain score types, bidding and auction source types, manual scoring, and templates
 * without the bid-open config component. The remaining projects face two queries on
 * "src_scoretask": whether tasks were issued, and whether any are unfinished.
 */
package kd.scm.src.common.calc.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * <pre>
 * 综合计算-校验是否评标完成
 *
 *
 * </pre>
 */
public class SrcSynthCalcVerifyScoreTask implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 仅校验指定寻源类别
        String sourceclass = context.getProjectObj().getString("projectf7.sourceclass.number");
        // Any other source class number, or a null one, skips the whole check.
        if (!"C011401".equals(sourceclass)) {
            return;
        }
        // 评标类型为2时不校验
        String scoreType = context.getProjectObj().getString("projectf7.scoretype");
        if ("2".equals(scoreType)) {
            return;
        }
        String sourcetype = context.getProjectObj().getString("projectf7.sourcetype.number");
        // 竞价、电子拍卖不校验
        if (SourceTypeEnums.VIE.getValue().equals(sourcetype) || SourceTypeEnums.ELECTRONIC_AUCTION.getValue().equals(sourcetype)) {
            return;
        }
        // 手工评分
        boolean isManualScore = context.getProjectObj().getBoolean("projectf7.ismanualscore");
        if (isManualScore) {
            return;
        }
        // 模板包含开标配置
        List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
        if (!compKeys.contains("src_bidopen_config")) {
            return;
        }
        // 存在开标方案时校验评标任务是否下达
        QFilter scoreCfgFilter = new QFilter("billid", "=", context.getProjectId());
        // A scheme id above 0 marks a bid-open config that actually has a scheme. Only then is
        // issuance of score tasks required.
        scoreCfgFilter.and("scheme", ">", 0);
        if (QueryServiceHelper.exists("src_bidopenconfig", scoreCfgFilter.toArray())) {
            // An issued task here is one that is not for either aptitude review and whose business
            // status is not "E".
            QFilter taskCfgFilter = new QFilter("project", "=", context.getProjectId());
            taskCfgFilter.and("isaptitude", "=", "0");
            taskCfgFilter.and("isaptitude2", "=", "0");
            taskCfgFilter.and("bizstatus", "!=", "E");
            if (!QueryServiceHelper.exists("src_scoretask", taskCfgFilter.toArray())) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("评标任务未下达，不允许综合计算",
                        "SrcSynthCalcVerifyScoreTask_0", "scm-src-common", new Object[0]));
                return;
            }
        }
        // 未完成评分校验
        Set<Long> validPkgIds = SrcPurListUtil.getValidPackageIds(context.getProjectId());
        QFilter taskFilter = new QFilter("project", "=", context.getProjectId());
        // Tasks with status "D" or "E" are excluded, so any other remaining non-aptitude task
        // counts as not finished and blocks the calculation.
        taskFilter.and("bizstatus", "!=", "D");
        taskFilter.and("bizstatus", "!=", "E");
        taskFilter.and("isaptitude", "=", "0");
        taskFilter.and("isaptitude2", "=", "0");
        taskFilter.and("package", "in", validPkgIds);
        // 评审任务没有完成评分不允许综合计算
        if (QueryServiceHelper.exists("src_scoretask", taskFilter.toArray())) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("评标任务未完成评分，不允许综合计算",
                    "SrcSynthCalcVerifyScoreTask_1",
                    "scm-src-common", new Object[0]));
            return;
        }

    }

}
