/*
 * Mutable state passed through the scoring steps for one row of a scoring page.
 * SrcScoreFacade.createScoreContext sets only the view and the evaluate flag; the registered
 * calc-prepare and verify steps then read and write the rest. Ratios and weights default to one
 * and the index score and value to zero, so an unset factor multiplies as one. calcValue, score,
 * scorerScore, lowValue, hightValue and sbValue stay null until set. Verification starts as passed
 * with an empty message, so a verify step has to clear verifySucced to report a failure. The
 * trailing fields hold the query criteria of scoring tasks.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 评分上下文：评分界面、当前评分行及其计算数据与校验结果
 */
public class SrcScoreContext {

    /** 评分界面 */
    private IFormView view;
    /** 当前评分行 */
    private int currentRowIndex;
    /**
     * Kept alongside currentRowIndex and set separately, so the caller must keep the two in step.
     */
    private DynamicObject currentScoreRow;
    /** 待评分数据 */
    private DynamicObjectCollection scoreObjs;
    /** 专家评审（名称取专家） */
    private boolean evaluate;
    /**
     * Defaults to true, so messages stay on unless a caller clears the flag.
     */
    private boolean showMessage = true;
    /** 指标属性：1 数值，其它为选项 */
    private String property;
    private boolean formula;
    /**
     * Null until set; SrcScoreMethodEnum lists the codes 1 to 3.
     */
    private String scoreMethod;
    /** 类别占比 */
    private BigDecimal classRatio = BigDecimal.ONE;
    /** 指标满分 */
    private BigDecimal indexScore = BigDecimal.ZERO;
    /** 指标占比 */
    private BigDecimal indexRatio = BigDecimal.ONE;
    /** 评分占比 */
    private BigDecimal scorerRatio = BigDecimal.ONE;
    /** 评分权重 */
    private BigDecimal scorerWeight = BigDecimal.ONE;
    /** 录入值 */
    private String txtValue;
    /**
     * Starts at zero while txtValue starts null, so the two can disagree until a step sets both.
     */
    private BigDecimal value = BigDecimal.ZERO;
    private String note;
    /**
     * Both bounds start null; readers must check for null before comparing against them.
     */
    private BigDecimal lowValue;
    private BigDecimal hightValue;
    /** 算分规则 */
    private StringBuilder sbValue;
    /** 计算值 */
    private BigDecimal calcValue;
    /** 得分 */
    private BigDecimal score;
    /** 评分得分 */
    private BigDecimal scorerScore;
    /**
     * False until a step marks the row as scored.
     */
    private boolean scorerScored;
    /**
     * Held as a string code; SrcVetoEnum lists 1 for vetoed and 9 for not vetoed.
     */
    private String scorerVeto;
    /**
     * Starts false, the opposite default to verifySucced.
     */
    private boolean calcSucced;
    /**
     * Starts true, so a row passes unless some verify step sets this to false.
     */
    private boolean verifySucced = true;
    /** 校验信息 */
    private String verifyMessage = "";
    /** 评分任务查询条件 */
    private Object billNo;
    /**
     * The date bounds are kept as raw Object, with no date type imposed.
     */
    private Object dateFrom;
    private Object dateTo;
    private int monthnum;
    /**
     * The primitive ids default to 0 rather than null, so an unset id cannot be told apart from an
     * id of 0.
     */
    private long packageId;
    private long projectId;
    private long purOrgId;
    private Object scoreStatus;
    private long supplierId;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }

    /**
     * Returns the row the caller set; it is not looked up from scoreObjs or from the index.
     */
    public DynamicObject getCurrentScoreRow() {
        return currentScoreRow;
    }

    public void setCurrentScoreRow(DynamicObject currentScoreRow) {
        this.currentScoreRow = currentScoreRow;
    }

    public DynamicObjectCollection getScoreObjs() {
        return scoreObjs;
    }

    public void setScoreObjs(DynamicObjectCollection scoreObjs) {
        this.scoreObjs = scoreObjs;
    }

    public boolean isEvaluate() {
        return evaluate;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public boolean isFormula() {
        return formula;
    }

    public void setFormula(boolean formula) {
        this.formula = formula;
    }

    public String getScoreMethod() {
        return scoreMethod;
    }

    public void setScoreMethod(String scoreMethod) {
        this.scoreMethod = scoreMethod;
    }

    public BigDecimal getClassRatio() {
        return classRatio;
    }

    public void setClassRatio(BigDecimal classRatio) {
        this.classRatio = classRatio;
    }

    public BigDecimal getIndexScore() {
        return indexScore;
    }

    public void setIndexScore(BigDecimal indexScore) {
        this.indexScore = indexScore;
    }

    public BigDecimal getIndexRatio() {
        return indexRatio;
    }

    public void setIndexRatio(BigDecimal indexRatio) {
        this.indexRatio = indexRatio;
    }

    public BigDecimal getScorerRatio() {
        return scorerRatio;
    }

    public void setScorerRatio(BigDecimal scorerRatio) {
        this.scorerRatio = scorerRatio;
    }

    public BigDecimal getScorerWeight() {
        return scorerWeight;
    }

    public void setScorerWeight(BigDecimal scorerWeight) {
        this.scorerWeight = scorerWeight;
    }

    public String getTxtValue() {
        return txtValue;
    }

    public void setTxtValue(String txtValue) {
        this.txtValue = txtValue;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public BigDecimal getLowValue() {
        return lowValue;
    }

    public void setLowValue(BigDecimal lowValue) {
        this.lowValue = lowValue;
    }

    public BigDecimal getHightValue() {
        return hightValue;
    }

    public void setHightValue(BigDecimal hightValue) {
        this.hightValue = hightValue;
    }

    /**
     * Returns the shared builder itself, so steps append to it in place; it is null until set.
     */
    public StringBuilder getSbValue() {
        return sbValue;
    }

    public void setSbValue(StringBuilder sbValue) {
        this.sbValue = sbValue;
    }

    /**
     * Null until a calc step sets it.
     */
    public BigDecimal getCalcValue() {
        return calcValue;
    }

    public void setCalcValue(BigDecimal calcValue) {
        this.calcValue = calcValue;
    }

    /**
     * Null until a step sets it; unlike value, there is no zero default.
     */
    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public BigDecimal getScorerScore() {
        return scorerScore;
    }

    public void setScorerScore(BigDecimal scorerScore) {
        this.scorerScore = scorerScore;
    }

    public boolean isScorerScored() {
        return scorerScored;
    }

    public void setScorerScored(boolean scorerScored) {
        this.scorerScored = scorerScored;
    }

    public String getScorerVeto() {
        return scorerVeto;
    }

    public void setScorerVeto(String scorerVeto) {
        this.scorerVeto = scorerVeto;
    }

    public boolean isCalcSucced() {
        return calcSucced;
    }

    public void setCalcSucced(boolean calcSucced) {
        this.calcSucced = calcSucced;
    }

    /**
     * The flag and verifyMessage are set independently, so a failed check should update both.
     */
    public boolean isVerifySucced() {
        return verifySucced;
    }

    public void setVerifySucced(boolean verifySucced) {
        this.verifySucced = verifySucced;
    }

    /**
     * Empty string by default; it is null only if a caller sets null.
     */
    public String getVerifyMessage() {
        return verifyMessage;
    }

    public void setVerifyMessage(String verifyMessage) {
        this.verifyMessage = verifyMessage;
    }

    public Object getBillNo() {
        return billNo;
    }

    public void setBillNo(Object billNo) {
        this.billNo = billNo;
    }

    public Object getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Object dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Object getDateTo() {
        return dateTo;
    }

    public void setDateTo(Object dateTo) {
        this.dateTo = dateTo;
    }

    public int getMonthnum() {
        return monthnum;
    }

    public void setMonthnum(int monthnum) {
        this.monthnum = monthnum;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getPurOrgId() {
        return purOrgId;
    }

    public void setPurOrgId(long purOrgId) {
        this.purOrgId = purOrgId;
    }

    public Object getScoreStatus() {
        return scoreStatus;
    }

    public void setScoreStatus(Object scoreStatus) {
        this.scoreStatus = scoreStatus;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }
}
