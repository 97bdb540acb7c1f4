/*
 * Re-checks score rows flagged as copied. For each such row it points the context at that row,
 * runs the facade's calculation preparation and verification, and then clears the flag.
 * Verification results build up in the context over all rows, and one message is shown at the end
 * when verification failed and messaging is enabled.
 */
package kd.scm.src.common.score.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * @Description 复制后置处理
 * 
 */
public class SrcScoreAfterCopy implements ISrcScore {

    @Override
    public void process(SrcScoreContext context) {
        this.resetCopyValue(context);
    }

    /**
     * @Description 修改复制的数据值
     * @return void
     */
    protected void resetCopyValue(SrcScoreContext context) {
        // 默认校验成功
        context.setVerifySucced(true);
        DynamicObjectCollection scoreObjs = context.getView().getModel().getEntryEntity("score_entry");
        for (int i = 0; i < scoreObjs.size(); i++) {
            // Only rows marked iscopy are recomputed; other rows keep their stored values.
            if (scoreObjs.get(i).getBoolean("iscopy")) {
                // 已复制的行，需要使用新值再验算一遍
                context.setCurrentRowIndex(i);
                context.setCurrentScoreRow((DynamicObject) scoreObjs.get(i));
                // 算分准备，验算数据
                SrcScoreFacade.prepareCalcData(context);
                // 这次只是检查验算中的是否有问题
                SrcScoreFacade.verifyScoreData(context);
                // Resetting iscopy to "0" keeps later runs from re-verifying the same row.
                context.getView().getModel().setValue("iscopy", "0", context.getCurrentRowIndex());
            }
        }
        // The message appears only when a step failed, left non-empty text and the context allows
        // messages.
        if (!context.isVerifySucced() && context.getVerifyMessage().length() > 0 && context.isShowMessage()) {
            context.getView().showMessage(context.getVerifyMessage());
        }
    }
}
