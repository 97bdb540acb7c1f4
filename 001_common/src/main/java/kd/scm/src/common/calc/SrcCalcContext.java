/*
 * Mutable holder passed through every calculation stage for one bill. createContext fills in the
 * bill identity, project, currency and loaded rows, and the plugins then read and add ratio,
 * weight and ranking data, a purchase-list filter, and the rows and bills to save. The collections
 * start out empty, so plugins can add to them without a null check. purlistList, purlistFilter and
 * billObjs stay null until some stage sets them, and synthCalculate skips the matching save or
 * reload while they are null.
 */
package kd.scm.src.common.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 综合计算上下文：一张单据（项目、比价单、定标单...）的计算数据与结果
 */
public class SrcCalcContext {

    /**
     * Entity key of the bill being calculated, for example src_compare.
     */
    private String entityName;
    /**
     * Id of that bill; synthCalculate passes the project id here.
     */
    private long billId;
    /**
     * Typed as Object. createContext stores the bill's project, or the project loaded by billId,
     * or null when neither exists.
     */
    private Object projectObj;
    private SrcGlobalCalcContext globalContext;
    /**
     * Local currency id taken from the project's loccurr, and set only when a project was found.
     */
    private Object locCurrencyId;
    /**
     * Source type number taken from the project, and set only when a project was found.
     */
    private String sourcetype;
    /** 排名计算方式：2 按金额从大到小，其它从小到大 */
    private String rankCalcType;
    /** 汇总方式：3 按物料 */
    private String sumType;
    private String ratioType;
    /**
     * Set from the isResetPurlist argument; synthCalculate always passes true.
     */
    private boolean resetPurlist;
    /**
     * Full purchase-list rows of the project, replaced when a total-prepare filter triggers a
     * reload.
     */
    private DynamicObject[] purlistObjs;
    /**
     * Holds the same assessment rows as allAssessList, in array form.
     */
    private DynamicObject[] assessArray;
    private List<DynamicObject> allAssessList = new ArrayList<>(16);
    /**
     * Maps each purchase-list row id to its purlist.id and is filled by createContext. There is
     * only a getter, so plugins add to this map rather than replace it.
     */
    private Map<Object, Object> entryid_PurlistidMap = new HashMap<>(16);
    /**
     * This map and weightMap have only getters, so every plugin shares one instance of each per
     * context.
     */
    private Map<String, Object> ratioMap = new HashMap<>(16);
    private Map<String, Object> weightMap = new HashMap<>(16);
    /** 参与配额的结果（参数 orderratio） */
    private List<String> orderRatioResults = new ArrayList<>(4);
    /**
     * Set by total-prepare plugins; while non-null, synthCalculate reloads purchase-list rows with
     * it.
     */
    private QFilter purlistFilter;
    /**
     * Rows the rank stages want saved; a null or empty list skips the save.
     */
    private List<DynamicObject> purlistList;
    /**
     * Bills saved after the total stage, but only when non-null.
     */
    private DynamicObject[] billObjs;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public Object getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(Object projectObj) {
        this.projectObj = projectObj;
    }

    public SrcGlobalCalcContext getGlobalContext() {
        return globalContext;
    }

    public void setGlobalContext(SrcGlobalCalcContext globalContext) {
        this.globalContext = globalContext;
    }

    public Object getLocCurrencyId() {
        return locCurrencyId;
    }

    public void setLocCurrencyId(Object locCurrencyId) {
        this.locCurrencyId = locCurrencyId;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getRankCalcType() {
        return rankCalcType;
    }

    public void setRankCalcType(String rankCalcType) {
        this.rankCalcType = rankCalcType;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getRatioType() {
        return ratioType;
    }

    public void setRatioType(String ratioType) {
        this.ratioType = ratioType;
    }

    public boolean isResetPurlist() {
        return resetPurlist;
    }

    public void setResetPurlist(boolean resetPurlist) {
        this.resetPurlist = resetPurlist;
    }

    public DynamicObject[] getPurlistObjs() {
        return purlistObjs;
    }

    public void setPurlistObjs(DynamicObject[] purlistObjs) {
        this.purlistObjs = purlistObjs;
    }

    public DynamicObject[] getAssessArray() {
        return assessArray;
    }

    public void setAssessArray(DynamicObject[] assessArray) {
        this.assessArray = assessArray;
    }

    public List<DynamicObject> getAllAssessList() {
        return allAssessList;
    }

    /**
     * Replacing the list does not update assessArray, because the two are set separately.
     */
    public void setAllAssessList(List<DynamicObject> allAssessList) {
        this.allAssessList = allAssessList;
    }

    public Map<Object, Object> getEntryid_PurlistidMap() {
        return entryid_PurlistidMap;
    }

    public Map<String, Object> getRatioMap() {
        return ratioMap;
    }

    public Map<String, Object> getWeightMap() {
        return weightMap;
    }

    public List<String> getOrderRatioResults() {
        return orderRatioResults;
    }

    /**
     * Replaces the list, and getRatioResultSet then returns the new one too.
     */
    public void setOrderRatioResults(List<String> orderRatioResults) {
        this.orderRatioResults = orderRatioResults;
    }

    /** 参与配额的结果集合，即 orderRatioResults */
    public List<String> getRatioResultSet() {
        // Returns the same list object as getOrderRatioResults, not a copy, so changes made
        // through one are seen through the other.
        return orderRatioResults;
    }

    public QFilter getPurlistFilter() {
        return purlistFilter;
    }

    public void setPurlistFilter(QFilter purlistFilter) {
        this.purlistFilter = purlistFilter;
    }

    public List<DynamicObject> getPurlistList() {
        return purlistList;
    }

    public void setPurlistList(List<DynamicObject> purlistList) {
        this.purlistList = purlistList;
    }

    public DynamicObject[] getBillObjs() {
        return billObjs;
    }

    public void setBillObjs(DynamicObject[] billObjs) {
        this.billObjs = billObjs;
    }
}
