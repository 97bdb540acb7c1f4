/*
 * Checks the current score row's value against its itemminscore and itemmaxscore. For each bound
 * it breaks, it sets verifySucced to false and writes a row message.
 */
package kd.scm.src.common.score.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 校验评分合法性,评估值不能小于最小得分，不能大于最大得分
 *
 */
public class SrcScoreVerifyMinMaxScore implements ISrcScoreVerifyData {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        verifyMinMaxScore(context);
    }

    protected void verifyMinMaxScore(SrcScoreContext context) {
        BigDecimal minScore = context.getCurrentScoreRow().getBigDecimal("itemminscore");
        BigDecimal maxScore = context.getCurrentScoreRow().getBigDecimal("itemmaxscore");

        // A bound of zero or less turns off that side. Example: min 5 with value 4.5 fails, while
        // min 0 accepts any value.
        if (minScore.compareTo(BigDecimal.ZERO) > 0 && context.getValue().compareTo(minScore) < 0) {
            context.setVerifyMessage(String.format(ResManager.loadKDString("第%1$s行评估值(%2$s)<最低得分(%3$s)","SrcScoreVerifyMinMaxScore_0","scm-src-common", new Object[0]),
                    context.getCurrentRowIndex() + 1, context.getValue().setScale(2, RoundingMode.HALF_UP), minScore.setScale(2, RoundingMode.HALF_UP)));
            context.setVerifySucced(false);
        }

        // Both checks can fail only when max is below min; the max message is written second, so
        // it replaces the min message.
        if (maxScore.compareTo(BigDecimal.ZERO) > 0 && context.getValue().compareTo(maxScore) > 0) {
            context.setVerifyMessage(String.format(ResManager.loadKDString("第%1$s行评估值(%2$s)>最高得分(%3$s)","SrcScoreVerifyMinMaxScore_1","scm-src-common", new Object[0]),
                    context.getCurrentRowIndex() + 1, context.getValue().setScale(2, RoundingMode.HALF_UP), maxScore.setScale(2, RoundingMode.HALF_UP)));
            context.setVerifySucced(false);
        }
    }

}
