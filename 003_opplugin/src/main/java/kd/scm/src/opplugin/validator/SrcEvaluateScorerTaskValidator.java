/*
 * Runs two checks on submit. First, if the project has an src_evaluateconfigf7 line with a scheme
 * set, an src_evaluatetask for the project must exist. Second, unless scoretype is 2, it queries
 * src_evaluateanalyse rows for the project that are still unscored under a scoring bill not yet
 * finished, and fails with those scorers' names. The first failure does not return, so a second
 * failure overwrites its message while the context stays failed.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 评分提交表单时，验证
 *
 */

public class SrcEvaluateScorerTaskValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String scoretype = context.getBillObj().getString("scoretype");
        // 如果有考评方案
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter cfgFilter = new QFilter("billid", "=", projectId);
        // scheme > 0 keeps only config lines with a scheme filled in; lines without one do not
        // require a task.
        cfgFilter.and("scheme", ">", 0);
        if (QueryServiceHelper.exists("src_evaluateconfigf7", cfgFilter.toArray())) {
            // 考评任务须已下达
            QFilter taskFilter = new QFilter("project", "=", projectId);
            if (!QueryServiceHelper.exists("src_evaluatetask", taskFilter.toArray())) {
                // 考评任务未下达，请先下达并评分后再提交。
                context.setMessage(ResManager.loadKDString("考评任务未下达，请先下达并评分后再提交。",
                        "SrcEvaluateScorerTaskValidator_0", "scm-src-opplugin", new Object[0]));
                context.setSucced(false);
            }
        }
        // 线下评分时，不验证：评委是否已评分
        if ("2".equals(scoretype)) {
            return;
        }
        // 如果分析报告未完成评分，则提示
        QFilter qFilter = getQFilter(context);
        // scored "0" keeps only analyse lines not yet scored.
        qFilter.and("scored", "=", "0");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateanalyse", "scorer.name", qFilter.toArray());
        if (rows.size() > 0) {
            // Names go through a Set so a scorer with several unscored lines is listed once; e.g.
            // rows for A, A and B give "A, B" in no fixed order.
            Set<String> scorerSet = rows
                    .stream()
                    .map(e -> e.getString("scorer.name"))
                    .collect(Collectors.toSet());
            // 评委 ( %1$s ) 正在评分中，请稍后提交。
            context.setMessage(String.format(ResManager.loadKDString("评委 ( %1$s ) 正在评分中，请稍后提交。",
                    "SrcEvaluateScorerTaskValidator_1", "scm-src-opplugin", new Object[0]),
                    String.join(", ", scorerSet)));
            context.setSucced(false);
            return;
        }
    }


    /**
     * Matches analyse lines by project.id equal to this bill's key and drops those whose parent
     * bill status is SCORED or E, so only pending scoring counts.
     */
    private QFilter getQFilter(SrcValidatorData context) {
        QFilter qFilter = new QFilter("project.id", "="
                , SrmCommonUtil.getPkValue(context.getBillObj()));
        qFilter.and("billid.bizstatus", "!=", SrmScoreStatusEnum.SCORED.getValue());//评分完成
        qFilter.and("billid.bizstatus", "!=", "E");
        return qFilter;
    }
}
