/*
 * Computes the current row's score from values already prepared in the context. A numeric index
 * takes the input, or the formula result, when it is non-negative. An option index takes the input
 * when the input times the index ratio does not exceed the index full score. The accepted value is
 * scaled into the score and the scorer score, and a negative result marks verification as failed.
 */
package kd.scm.src.common.score.process;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * @Description 计算评分得分
 * 
 */
public class SrcScoreCalcScore implements ISrcScoreCalcScore {

	@Override
	public void process(SrcScoreContext context) {
		this.calculateScore(context);
	}

	/**
	 * @Description 计算得分
	 * @param context
	 * @return void
	 */
	protected void calculateScore(SrcScoreContext context) {
		// -1 stays in place when no branch accepts the input, which leads to the invalid-value
		// message below.
		BigDecimal value = BigDecimal.valueOf(-1);
		if (context.getProperty().equals("1")) {
			// 数值
			if (context.isFormula()) {
				// 通过公式计算
				value = getScoreByFormula(context.getValue());
			} else if (context.getValue().compareTo(BigDecimal.ZERO) >= 0) {
				// 输入原始值
				value = context.getValue();
			}
		} else {
			// 选项
			if (context.getValue().multiply(context.getIndexRatio()).compareTo(context.getIndexScore()) <= 0) {
				// 输入得分值
				value = context.getValue();
			} else {
				// 得分超出指标分值
				context.setVerifySucced(false);
				// The row number in the message is the zero-based current index plus one.
				context.setVerifyMessage(String.format(ResManager.loadKDString("第 %1$s 行 得分 不能大于 指标分值;",
						"SrcScoreCalcScore_0", "scm-src-common", new Object[0]), context.getCurrentRowIndex() + 1));
			}
		}
		// 原始值 * 指标占比
		context.setScore(value.multiply(context.getIndexRatio()));
		// 原始值 * 评分占比 * 评分权重
		BigDecimal scorerScore = value.multiply(context.getScorerRatio()).multiply(context.getScorerWeight());
		// For example, value 80 with index ratio 0.2 gives a score of 16. With scorer ratio 0.06
		// and weight 0.5, the scorer score is 2.4.
		context.setScorerScore(scorerScore);
		// Zero counts as a valid result. Any negative value, including an accepted negative option
		// input, fails verification.
		if (value.compareTo(BigDecimal.ZERO) >= 0) {
			context.setCalcSucced(true);
			context.setScorerScored(true);
		} else {
			context.setVerifySucced(false);
			context.setVerifyMessage(ResManager.loadKDString("评估值无效，请重新输入。", "SrcScoreCalcScore_1",
					"scm-src-common", new Object[0]));
		}

	}

	/**
	 * @Description 通过公式计算得分
	 * @param value
	 * @return BigDecimal
	 */
	protected BigDecimal getScoreByFormula(BigDecimal value) {

		// 直接返回原值
		return value;

	}

}
