/*
 * Stops a pushed expert evaluation from being withdrawn once any scorer has finished a manual
 * score for this project. Bills whose scoretype is "2" pass without a check. For the rest, the
 * code queries evaluation analysis rows for the bill's project that are scored and not
 * auto-scored, and lists their scorer names in the failure message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 专家评标 - 撤销时校验
 * 如果存在评委已完成（非自动）评分，则不允许撤销.
 *
 */
public class SrcExpertEvaluateUnPushValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String scoretype = context.getBillObj().getString("scoretype");
        // Returning here leaves the context unchanged, so the withdrawal is allowed.
        if ("2".equals(scoretype)) {
            return;
        }
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        qfilter.and("scored", "=", "1");
        qfilter.and("isautoscore", "=", "0");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateanalyse", "scorer.name", qfilter.toArray());
        if (rows.size() > 0) {
            // Names are deduplicated, so a scorer with several scored rows is listed once.
            Set<String> scorerSet = rows.stream().map(e -> e.getString("scorer.name")).collect(Collectors.toSet());
            context.setMessage(String.format(ResManager.loadKDString("这些评委 ( %1$s ) 已评分，不允许撤销。",
                    "SrcExpertEvaluateUnPushValidator_0", "scm-src-opplugin", new Object[] {}), String.join(", ", scorerSet)));
            context.setSucced(false);
            return;
        }
    }
}
