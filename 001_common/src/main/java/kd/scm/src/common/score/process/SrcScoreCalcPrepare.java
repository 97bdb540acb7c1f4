/*
 * Loads the SrcScoreContext with defaults and with the inputs a score calculation needs for the
 * current score row. prepareDefaultValue resets the status flags and scores. prepareCalcData then
 * reads the index settings, weights and input value from the row, derives the class, index and
 * scorer ratios, and builds a display string of the scoring rule. Without a current row, only the
 * defaults are set.
 */
package kd.scm.src.common.score.process;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * @Description 计算前的数据准备
 * 
 */
public class SrcScoreCalcPrepare implements ISrcScoreCalcPrepare {

    @Override
    public void process(SrcScoreContext context) {
        this.prepareDefaultValue(context);
        this.prepareCalcData(context);
    }

    /**
     * @Description 准备默认值
     * @param context
     * @return void
     */
    protected void prepareDefaultValue(SrcScoreContext context) {
        // 计算状态
        context.setCalcSucced(false);
        // 是否已评
        context.setScorerScored(false);
        // 是否否决
        context.setScorerVeto("9");
        // 得分
        context.setScore(BigDecimal.valueOf(-1));
        // 评分得分
        context.setScorerScore(BigDecimal.valueOf(0));
    }

    /**
     * @Description 获取数据
     * @param context
     * @return void
     */
    protected void prepareCalcData(SrcScoreContext context) {
        DynamicObject scoreRow = context.getCurrentScoreRow();
        // A missing row leaves only the defaults from prepareDefaultValue in the context.
        if (scoreRow == null) {
            return;
        }
        // 指标属性
        String property = scoreRow.getString("index.property");
        context.setProperty(property);
        // 是否公式
        boolean isFormula = scoreRow.getBoolean("index.isformula");
        context.setFormula(isFormula);
        // 计分方式
        String scoreMethod = PdsCommonUtils.object2String(scoreRow.get("index.scoremethod"), "1");
        context.setScoreMethod(scoreMethod);
        BigDecimal schemeScore = BigDecimal.valueOf(100);
        // Only method "3" uses the index's scheme score as the divisor. A zero or negative scheme
        // score falls back to 100.
        if ("3".equals(scoreMethod)) {
            // 方案分值
            schemeScore = scoreRow.getBigDecimal("index.schemescore");
            if (schemeScore.compareTo(BigDecimal.ZERO) <= 0) {
                schemeScore = BigDecimal.valueOf(100);
            }
        }
        // 类别占比，保留10位小数
        BigDecimal classRatio = scoreRow.getBigDecimal("indexweight").divide(schemeScore, 10, 5);
        if (classRatio.compareTo(BigDecimal.ZERO) == 0) {
            classRatio = BigDecimal.ONE;
        }
        context.setClassRatio(classRatio);
        // 指标满分
        BigDecimal indexScore = scoreRow.getBigDecimal("index.score");
        context.setIndexScore(indexScore);
        // 指标占比
        BigDecimal indexRatio = BigDecimal.ONE;
        switch (scoreMethod) {
        case "1":
            // For example, an index full score of 20 gives an index ratio of 0.2. Dividing by 100
            // always terminates, so no scale is needed.
            indexRatio = indexScore.divide(BigDecimal.valueOf(100));
            break;
        case "2":
            indexRatio = BigDecimal.ONE;
            break;
        case "3":
            indexRatio = BigDecimal.ONE;
            break;
        default:
            break;
        }
        context.setIndexRatio(indexRatio);
        // 评分占比
        BigDecimal scorerRatio = indexRatio.multiply(classRatio);
        if (scorerRatio.compareTo(BigDecimal.ZERO) == 0) {
            scorerRatio = BigDecimal.ONE;
        }
        context.setScorerRatio(scorerRatio);
        // 评分权重，按百分比除以100
        BigDecimal scorerWeight = scoreRow.getBigDecimal("scorerweight")
                .divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
        // For example, a scorer weight of 50 gives 0.5. A zero or negative weight counts as 1.
        if (scorerWeight.compareTo(BigDecimal.ZERO) <= 0) {
            scorerWeight = BigDecimal.ONE;
        }
        context.setScorerWeight(scorerWeight);
        // 值
        String txtValue = scoreRow.getString("value");
        context.setTxtValue(txtValue);
        // Null or empty text counts as 0. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal value = txtValue == null ? BigDecimal.ZERO
                : (txtValue.length() <= 0 ? BigDecimal.ZERO : new BigDecimal(txtValue));
        context.setValue(value);
        // 评分说明
        context.setNote(scoreRow.getString("note"));
        // 指标属性值范围
        BigDecimal lowValue = (BigDecimal) scoreRow.get("index.lowvalue");
        context.setLowValue(lowValue);
        BigDecimal hightValue = (BigDecimal) scoreRow.get("index.hightvalue");
        context.setHightValue(hightValue);
        // 输入值、满分、计算值，显示算分规则
        StringBuilder sbValue = new StringBuilder().append(value);
        // 默认计算值 = 输入值
        BigDecimal calcValue = value;
        // With method "1", for example, value 80 and full score 20 give a calcValue of 16 and the
        // display text "80×20/100=16.00". Other methods keep calcValue equal to the input and show
        // only the input.
        if ("1".equals(context.getScoreMethod())) {
            calcValue = value.multiply(indexScore.divide(BigDecimal.TEN).divide(BigDecimal.TEN));
            sbValue.append('×');
            sbValue.append(String.valueOf(indexScore.setScale(0, RoundingMode.HALF_UP)));
            sbValue.append("/100=");
            sbValue.append(String.valueOf(calcValue.setScale(2, RoundingMode.HALF_UP)));
        }
        context.setSbValue(sbValue);
        context.setCalcValue(calcValue);
    }

}
