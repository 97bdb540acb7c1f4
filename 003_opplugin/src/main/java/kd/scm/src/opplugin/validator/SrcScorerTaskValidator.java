/*
 * Blocks submission of an evaluation or aptitude-review bill while its scoring is incomplete. The
 * bill is reloaded from the database, and bills whose aptitudetype or scoretype is "2" pass at
 * once. Otherwise the bill fails in two cases: when an evaluation scheme is configured but no
 * matching score task exists, and when any src_scoreanalyse row for the project is still unscored,
 * in which case those scorers are listed. Extension plugins registered under the
 * SrcValidScorerHandler name run only when the unscored check passes.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.extplugin.SrcValidScorerHandler;
import kd.scm.src.common.util.SrcBidAssessUtils;

public class SrcScorerTaskValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        // Replaces the context bill with a copy loaded by primary key, so SrcBidAssessUtils and
        // getQFilter read the stored fields of the bill.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, context.getBillObj().getDataEntityType().getName());
        context.setBillObj(billObj);
        String entityName = context.getBillObj().getDataEntityType().getName();
        // Both aptitude-review entities read aptitudetype from their own entity, while every other
        // entity reads scoretype from src_scorertask with the same id.
        if(entityName.equals("src_aptitudeaudit") || entityName.equals("src_aptitudeaudit2")){
            DynamicObject aptitudeTaskObj = QueryServiceHelper.queryOne(entityName, "aptitudetype", new QFilter[]{new QFilter("id", "=", projectId)});
            String aptitudetype = aptitudeTaskObj.getString("aptitudetype");
            if("2".equals(aptitudetype)){
                return;
            }
        }else {
            DynamicObject scorerTaskObj = QueryServiceHelper.queryOne("src_scorertask", "scoretype", new QFilter[]{new QFilter("id", "=", projectId)});
            String scoretype = scorerTaskObj.getString("scoretype");
            //如果评标任务类型为免评标方式，则直接跳过
            if("2".equals(scoretype)){
                return;
            }
        }

        // Matches score tasks of this project of the same kind as the bill: first-round aptitude,
        // second-round aptitude, or plain evaluation with both aptitude flags 0. Tasks in status E
        // are left out.
        QFilter scoreFilter = new QFilter("project", "=", projectId);
        String cfgEntityName = "src_bidopenconfig";
        if (entityName.equals("src_aptitudeaudit")) {
            cfgEntityName = "src_aptitudeconfigf7";
            scoreFilter.and("isaptitude", "=", "1");
        } else if (entityName.equals("src_aptitudeaudit2")) {
            cfgEntityName = "src_aptitudeconfig2f7";
            scoreFilter.and("isaptitude2", "=", "1");
        } else {
            scoreFilter.and("isaptitude", "=", "0");
            scoreFilter.and("isaptitude2", "=", "0");
        }
        scoreFilter.and("bizstatus", "!=", "E");

        // Configuration rows of this bill count only when a scheme is chosen, that is, a scheme id
        // above 0.
        QFilter cfgFilter = new QFilter("billid", "=", projectId);
        cfgFilter.and("scheme", ">", 0);

        //添加可以根据技术指标确认是否已经下达
        if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj())) {
            cfgFilter.and("indextype.basetype", "!=", "2");
        }else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj())) {
            cfgFilter.and("indextype.basetype", "=", "2");
        }

        // Fails only when a scheme exists and no task was issued. There is no return here, so the
        // unscored-scorer check below still runs and may also set a message.
        if (QueryServiceHelper.exists(cfgEntityName, cfgFilter.toArray()) //存在评标方案但未下达评标任务
            && !QueryServiceHelper.exists("src_scoretask", scoreFilter.toArray())) {
            context.setMessage(ResManager.loadKDString("评标任务未下达，请先下达并评标后再提交。", "SrcScorerTaskValidator_2", "scm-src-opplugin", new Object[]{}));
            context.setSucced(false);
        }

        // Reuses the project and index-type filter from getQFilter and narrows it to analysis rows
        // whose scored flag is 0.
        QFilter qFilter = getQFilter(context);
        qFilter.and("scored", "=", "0");//没评分，取消评标不在考虑之内

        DynamicObjectCollection rows = QueryServiceHelper.query("src_scoreanalyse", "scorer.name", qFilter.toArray());
        if (rows.size() > 0) {
            // Names are collected into a set, so rows for A, A and B yield "A, B" in the message;
            // the order of the names is not fixed.
            Set<String> scorerSet = rows.stream().map(e -> e.getString("scorer.name")).collect(Collectors.toSet());

            context.setMessage(String.format(ResManager.loadKDString("评委 ( %1$s ) 正在评分中，请稍后提交。", "SrcScorerTaskValidator_1", "scm-src-opplugin", new Object[]{}), String.join(", ", scorerSet)));
            context.setSucced(false);
            return;
        }

        // 执行扩展插件
        ExtPluginContext extContext = new ExtPluginContext();
        extContext.setBillObj(billObj);
        ExtPluginFactory.executeExtplugin(SrcValidScorerHandler.class.getSimpleName(), extContext, true);
    }

    /**
     * 组装校验参数
     */
    private QFilter getQFilter(SrcValidatorData context) {
        String entityName = context.getBillObj().getDataEntityType().getName();// 当前单据实体
        QFilter qFilter = new QFilter("project.id", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        // Analysis rows whose score task is already scored or in status E never count as pending.
        qFilter.and("billid.bizstatus", "!=", SrmScoreStatusEnum.SCORED.getValue());
        qFilter.and("billid.bizstatus", "!=", "E");
        // 明确定义评标类型
        if ("src_aptitudeaudit".equals(entityName)) { //资格评审基础实体
            // First-round aptitude review looks only at base type 4 indexes, the second round only
            // at type 7, and evaluation bills at everything else.
            qFilter.and("billid.indextype.basetype", "=", "4");
        } else if("src_aptitudeaudit2".equals(entityName)){
            qFilter.and("billid.indextype.basetype", "=", "7");
        }else {
            qFilter.and("billid.indextype.basetype", "!=", "4");
            qFilter.and("billid.indextype.basetype", "!=", "7");
            //添加约束技术标、商务标指标可能需要排除
            if(SrcBidAssessUtils.isNeedExcludeBizIndex(context.getBillObj())) {
                qFilter.and("billid.indextype.basetype", "!=", "2");
            }
        }

        //添加可以根据技术指标确认是否已经下达
        if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj())
                || "src_bidassess".equals(entityName)) { //技术暗标下达
            // src_bidassess is handled like a parallel technical opening and src_compare like a
            // business one. The technical branch is tested first, so a bill matching both keeps
            // only the != 2 condition.
            qFilter.and("billid.indextype.basetype", "!=", "2");
        }else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj()) //商务暗标下达
            || "src_compare".equals(entityName)) { // 商务谈判进行下达
            qFilter.and("billid.indextype.basetype", "=", "2");
        }
        return qFilter;
    }

}
