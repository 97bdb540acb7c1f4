/*
 * Mutable holder passed through the negotiation-open steps. SrcNegOpenFacade.createContext fills
 * the bill, project, turns, type, offline flag, component data, rows, row ids and quote bills;
 * each prepare and handler step then reads from it or adds to it. The lists and component maps are
 * created eagerly and exposed without setters, so steps add to them in place. negId_quoteEntryMap
 * and quotebillObjs start null until they are set.
 */
package kd.scm.src.common.negopen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 议价开标上下文：议价单、各格式的议价明细与本轮报价
 */
public class SrcNegOpenContext {

    /** 议价单 */
    private DynamicObject negBillObj;
    /**
     * Holds the project id that createContext reads with getLong, boxed as Object.
     */
    private Object projectId;
    /** 轮次 */
    private Object turns;
    /** 议价方式 */
    private String negotiateType;
    /** 线下议价 */
    private boolean offline;
    /** 议价明细id */
    private List<Object> negEntryIds = new ArrayList<>(16);
    /** 议价明细（各格式的分录行） */
    private List<DynamicObject> negEntryRows = new ArrayList<>(16);
    /** 格式标识与格式数据 */
    private Map<String, DynamicObject> compKey_compObjMap = new LinkedHashMap<>(8);
    /** 格式标识与回写字段 */
    private Map<String, Object> compKey_compConfigMap = new HashMap<>(8);
    /** 议价明细id与报价明细 */
    private Map<String, DynamicObject> negId_quoteEntryMap;
    /** 本轮报价单 */
    private DynamicObject[] quotebillObjs;

    public DynamicObject getNegBillObj() {
        return negBillObj;
    }

    public void setNegBillObj(DynamicObject negBillObj) {
        this.negBillObj = negBillObj;
    }

    public Object getProjectId() {
        return projectId;
    }

    public void setProjectId(Object projectId) {
        this.projectId = projectId;
    }

    public Object getTurns() {
        return turns;
    }

    public void setTurns(Object turns) {
        this.turns = turns;
    }

    public String getNegotiateType() {
        return negotiateType;
    }

    public void setNegotiateType(String negotiateType) {
        this.negotiateType = negotiateType;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Returns the live list, so callers add to it directly; createContext appends ids in the same
     * order as getNegEntryRows, keeping the two lists parallel.
     */
    public List<Object> getNegEntryIds() {
        return negEntryIds;
    }

    /**
     * Rows from all components are concatenated here in component order, with no grouping kept.
     */
    public List<DynamicObject> getNegEntryRows() {
        return negEntryRows;
    }

    /**
     * Keyed by component key in template order. Only components that have data and at least one
     * row are stored.
     */
    public Map<String, DynamicObject> getCompKey_compObjMap() {
        return compKey_compObjMap;
    }

    /**
     * createContext never fills this map, so it stays empty until some step adds to it.
     */
    public Map<String, Object> getCompKey_compConfigMap() {
        return compKey_compConfigMap;
    }

    /**
     * Null until a step calls setNegId_quoteEntryMap; readers must check for null before use.
     */
    public Map<String, DynamicObject> getNegId_quoteEntryMap() {
        return negId_quoteEntryMap;
    }

    public void setNegId_quoteEntryMap(Map<String, DynamicObject> negId_quoteEntryMap) {
        this.negId_quoteEntryMap = negId_quoteEntryMap;
    }

    /**
     * Set by createContext to the quote bills of the same project and turns, loaded with the id
     * field only.
     */
    public DynamicObject[] getQuotebillObjs() {
        return quotebillObjs;
    }

    public void setQuotebillObjs(DynamicObject[] quotebillObjs) {
        this.quotebillObjs = quotebillObjs;
    }
}
