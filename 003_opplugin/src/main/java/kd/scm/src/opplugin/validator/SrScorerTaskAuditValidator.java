/*
 * Blocks auditing a scorer task until every index in scope has been scored. validate uses the
 * task's primary key as the project id and calls isFinishScore. isFinishScore reloads the task and
 * builds an index filter with getIndexFilter. It then asks SrcScoreHelper whether all matching
 * indexes are scored. A false answer sets the message and marks the validation as failed.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 评分任务审核校验器
 */
public class SrScorerTaskAuditValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject scorertaskObj = srcValidatorData.getBillObj();
        // The scorer task's own primary key is what gets passed to the score helpers as the
        // project id.
        Long projectId = PdsCommonUtils.object2Long(scorertaskObj.getPkValue());

        if (!isFinishScore(scorertaskObj, projectId)) {
            srcValidatorData.setMessage(ResManager.loadKDString(
                    "评标未完成，请确认评标明细已完成评分后再审核。", "SrScorerTaskAuditValidator_0", "scm-src-opplugin"));
            srcValidatorData.setSucced(false);
        }
    }

    /**
     * 是否完成评分
     */
    private boolean isFinishScore(DynamicObject scorerTaskObj, long projectId) {
        QFilter indexFilter = getIndexFilter(
                BusinessDataServiceHelper.loadSingle(scorerTaskObj.getPkValue(), scorerTaskObj.getDynamicObjectType()));

        // Both filters are built from the same project id, 0L and index filter, so the scored and
        // unscored queries cover the same set of indexes.
        QFilter hasScoreFilter = SrcScoreHelper.getHasScoreIndexFilter(projectId, 0L, indexFilter);
        QFilter unScoreFilter = SrcScoreHelper.getUnScoreIndexFilter(projectId, 0L, indexFilter);

        return SrcScoreHelper.isAllScored(hasScoreFilter, unScoreFilter);
    }

    /**
     * 获取指标过滤条件
     */
    private QFilter getIndexFilter(DynamicObject scorertaskObj) {
        // Index base types "4" and "7" are always excluded. Type "2" is excluded only when
        // SrcBidAssessUtils.isNeedExcludeBizIndex accepts the reloaded task.
        QFilter qFilter = new QFilter("indextype.basetype", "!=", "4")
                .and("indextype.basetype", "!=", "7");
        if (SrcBidAssessUtils.isNeedExcludeBizIndex(scorertaskObj)) {
            qFilter.and("indextype.basetype", "!=", "2");
        }
        return qFilter;
    }

}
