/*
 * Runs three checks on the entered value of the current score row, in order: not blank, numeric,
 * and value times the index ratio not above the index score. Each failing check sets verifySucced
 * to false and writes a message with a 1-based row number. The checks do not stop early, so a
 * later failure replaces an earlier message. A non-numeric entry clears value, isfitted and note
 * in the view, while a numeric one is written back in formatted form.
 */
package kd.scm.src.common.score.verify;

import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.BizLog;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;

/**
 * 校验录入的值非空、为合法数字，且乘以指标系数后不大于指标分值
 *
 */
public class SrcScoreVerifyInputValue implements ISrcScoreVerifyData {

    @Override
    public void process(SrcScoreContext context) {
        verifyIsBlank(context);
        verifyIsNumber(context);
        verifyIndexScore(context);
    }

    protected void verifyIsBlank(SrcScoreContext context) {
        if (StringUtils.isBlank(context.getTxtValue())) {
            context.setVerifySucced(false);
            // The context row index is zero-based, so row index 0 is shown as row 1.
            context.setVerifyMessage(String.format(ResManager.loadKDString("第%1$s行评估值未填写。", "SrcScoreVerifyInputValue_0", "scm-src-common", new Object[0]), context.getCurrentRowIndex() + 1));
        }
    }

    protected void verifyIsNumber(SrcScoreContext context) {
        if (!SrcScoreHelper.isNumberValue(context.getCurrentScoreRow(), "value")) {

            try {
                // Failures while clearing fields are only logged, so the verify flag and message
                // are still set below.
                context.getView().getModel().setValue("value", null, context.getCurrentRowIndex());
                context.getView().getModel().setValue("isfitted", null, context.getCurrentRowIndex());
                context.getView().getModel().setValue("note", null, context.getCurrentRowIndex());
            } catch (Exception e) {
                BizLog.log(e.getMessage());
            }
            context.setVerifySucced(false);
            context.setVerifyMessage(String.format(ResManager.loadKDString("第%1$s行评分值无效，请重新输入。", "SrcScoreVerifyInputValue_1", "scm-src-common", new Object[0]), context.getCurrentRowIndex() + 1));
        } else {
            String propertyValue = context.getCurrentScoreRow().getString("value");
            // The valid entry is replaced in the view with the form returned by
            // SrcScoreHelper.formatNumberValue.
            context.getView().getModel().setValue("value", SrcScoreHelper.formatNumberValue(propertyValue), context.getCurrentRowIndex());
        }
    }

    protected void verifyIndexScore(SrcScoreContext context) {
        // Example: value 8, ratio 1.5, index score 10 gives 12 > 10, which fails; a product
        // exactly equal to the score passes.
        if (context.getValue().multiply(context.getIndexRatio()).compareTo(context.getIndexScore()) > 0) {
            context.setVerifySucced(false);
            context.setVerifyMessage(String.format(ResManager.loadKDString("第%1$s行评估值(%2$s)大于指标分值(%3$s)，请重新输入", "SrcScoreVerifyInputValue_2", "scm-src-common", new Object[0]),
                    context.getCurrentRowIndex() + 1, context.getSbValue(), context.getIndexScore().setScale(2, RoundingMode.HALF_UP)));
        }
    }


}
