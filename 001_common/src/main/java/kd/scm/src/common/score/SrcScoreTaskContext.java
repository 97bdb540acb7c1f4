/*
 * Carries the state of one score-task push run between SrcScoreTaskFacade and its registered
 * steps. createContext fills the view, bill, operation and selected rows. Steps then set the
 * project, the package, the current config row and the suppliers, which getConfigParam and
 * createScoreTaskBill read; those two write back the pending tasks, tech summaries, push keys and
 * failure flags. The per-package lists can be swapped through setters. The hasPushSet and the two
 * all* lists are final and change only through their getters, so they collect results across every
 * package and config row handled in one run.
 */
package kd.scm.src.common.score;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 评分任务下达上下文：下达的单据、评分设置、各标段待下达的供应商及生成的评分任务
 */
public class SrcScoreTaskContext {

    /** 下达界面，可为空 */
    private IFormView view;
    /** 下达的单据（项目或其节点单据，与项目同id） */
    private DynamicObject billObj;
    /** 操作：pushaptitude、pushevaluate，其它为评标 */
    private String operation;
    /**
     * Written onto each score task, used as the tech summary's billid, and used as the project
     * filter when loading tasks that were already pushed.
     */
    private long projectId;
    /** 当前处理的标段，0 为整个项目 */
    private long packageId;
    /**
     * Set by getConfigParam from the package's packagename, or to an empty string when no package
     * loads; it is put into the already-pushed message.
     */
    private String packageName;
    /** 已选开标标段 */
    private Set<Long> selectPackageIds = new HashSet<>(4);
    /** 界面所选的供应商行 */
    private List<DynamicObject> selectedRowDatas;
    /** 评分设置的过滤条件 */
    private QFilter qFilter;
    private String configCompKey;
    private String configCompKeyF7;
    private String resultCompKey;
    /**
     * Entity name for tech summary records. createScoreTaskBill both checks it for an existing
     * summary and creates new ones in it, so it must be set before that call unless expertEvaluate
     * is true.
     */
    private String resultCompKeyF7;
    /** 评分设置行 */
    private DynamicObject[] configObjs;
    /** 当前评分设置行 */
    private DynamicObject configObj;
    private boolean aptitudeAudit;
    private boolean aptitudeAudit2;
    /**
     * When true, createScoreTaskBill fills each supplier row from the pending row's "expert" field
     * and creates no tech summary.
     */
    private boolean expertEvaluate;
    private boolean openBySupplier;
    private boolean bizScore;
    private boolean byProject;
    private boolean createBizIndex;
    private boolean pushTecByPurlist;
    private boolean pushBizByPurlist;
    private String manageType;
    private String scoreType;
    private Map<Long, DynamicObject> baseTypeMap;
    private Set<String> purlistIdSet;
    /** 已下达的评分任务：评分设置行id_标段id */
    private final Set<String> hasPushSet = new HashSet<>(16);
    /** 待下达的供应商（或专家） */
    private DynamicObject[] tenderSuppliers;
    /**
     * Starts true. getConfigParam sets it false, with a message, when the current config row and
     * package already have a task, and never sets it back to true.
     */
    private boolean packageSucced = true;
    /**
     * Starts true. pushScoreTask checks it after every step, and once a step sets it false it
     * returns before running later steps or saving anything.
     */
    private boolean succed = true;
    /**
     * Set by getConfigParam to the localized already-pushed text with the package name filled in.
     */
    private String message;
    /** 当前生成的评分任务 */
    private List<DynamicObject> scoreTaskObjs = new ArrayList<>(16);
    /** 当前生成的评标汇总 */
    private List<DynamicObject> tecSumObjs = new ArrayList<>(16);
    /**
     * pushScoreTask saves only what is in this list. createScoreTaskBill adds to scoreTaskObjs
     * instead, so its tasks are written only if a step moves them here.
     */
    private final List<DynamicObject> allScoreTaskObjs = new ArrayList<>(16);
    /**
     * Same rule as allScoreTaskObjs, applied to the tech summaries built into tecSumObjs.
     */
    private final List<DynamicObject> allTecSumObjs = new ArrayList<>(16);

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Starts as an empty set, but the setter can replace it with any set, including null.
     */
    public Set<Long> getSelectPackageIds() {
        return selectPackageIds;
    }

    public void setSelectPackageIds(Set<Long> selectPackageIds) {
        this.selectPackageIds = selectPackageIds;
    }

    public List<DynamicObject> getSelectedRowDatas() {
        return selectedRowDatas;
    }

    public void setSelectedRowDatas(List<DynamicObject> selectedRowDatas) {
        this.selectedRowDatas = selectedRowDatas;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String getConfigCompKey() {
        return configCompKey;
    }

    public void setConfigCompKey(String configCompKey) {
        this.configCompKey = configCompKey;
    }

    public String getConfigCompKeyF7() {
        return configCompKeyF7;
    }

    public void setConfigCompKeyF7(String configCompKeyF7) {
        this.configCompKeyF7 = configCompKeyF7;
    }

    public String getResultCompKey() {
        return resultCompKey;
    }

    public void setResultCompKey(String resultCompKey) {
        this.resultCompKey = resultCompKey;
    }

    public String getResultCompKeyF7() {
        return resultCompKeyF7;
    }

    public void setResultCompKeyF7(String resultCompKeyF7) {
        this.resultCompKeyF7 = resultCompKeyF7;
    }

    /**
     * pushScoreTask saves this whole array after all steps pass, but only when it is non-null and
     * non-empty.
     */
    public DynamicObject[] getConfigObjs() {
        return configObjs;
    }

    public void setConfigObjs(DynamicObject[] configObjs) {
        this.configObjs = configObjs;
    }

    /**
     * getConfigParam reads the row's "id". createScoreTaskBill also reads its indextype,
     * indextype.basetype and scorer, so it must be set before either call.
     */
    public DynamicObject getConfigObj() {
        return configObj;
    }

    public void setConfigObj(DynamicObject configObj) {
        this.configObj = configObj;
    }

    public boolean isAptitudeAudit() {
        return aptitudeAudit;
    }

    public void setAptitudeAudit(boolean aptitudeAudit) {
        this.aptitudeAudit = aptitudeAudit;
    }

    public boolean isAptitudeAudit2() {
        return aptitudeAudit2;
    }

    public void setAptitudeAudit2(boolean aptitudeAudit2) {
        this.aptitudeAudit2 = aptitudeAudit2;
    }

    public boolean isExpertEvaluate() {
        return expertEvaluate;
    }

    public void setExpertEvaluate(boolean expertEvaluate) {
        this.expertEvaluate = expertEvaluate;
    }

    public boolean isOpenBySupplier() {
        return openBySupplier;
    }

    public void setOpenBySupplier(boolean openBySupplier) {
        this.openBySupplier = openBySupplier;
    }

    public boolean isBizScore() {
        return bizScore;
    }

    public void setBizScore(boolean bizScore) {
        this.bizScore = bizScore;
    }

    public boolean isByProject() {
        return byProject;
    }

    public void setByProject(boolean byProject) {
        this.byProject = byProject;
    }

    public boolean isCreateBizIndex() {
        return createBizIndex;
    }

    public void setCreateBizIndex(boolean createBizIndex) {
        this.createBizIndex = createBizIndex;
    }

    public boolean isPushTecByPurlist() {
        return pushTecByPurlist;
    }

    public void setPushTecByPurlist(boolean pushTecByPurlist) {
        this.pushTecByPurlist = pushTecByPurlist;
    }

    public boolean isPushBizByPurlist() {
        return pushBizByPurlist;
    }

    public void setPushBizByPurlist(boolean pushBizByPurlist) {
        this.pushBizByPurlist = pushBizByPurlist;
    }

    public String getManageType() {
        return manageType;
    }

    public void setManageType(String manageType) {
        this.manageType = manageType;
    }

    public String getScoreType() {
        return scoreType;
    }

    public void setScoreType(String scoreType) {
        this.scoreType = scoreType;
    }

    public Map<Long, DynamicObject> getBaseTypeMap() {
        return baseTypeMap;
    }

    public void setBaseTypeMap(Map<Long, DynamicObject> baseTypeMap) {
        this.baseTypeMap = baseTypeMap;
    }

    public Set<String> getPurlistIdSet() {
        return purlistIdSet;
    }

    public void setPurlistIdSet(Set<String> purlistIdSet) {
        this.purlistIdSet = purlistIdSet;
    }

    /**
     * Returns the live set. Each key joins the config row id and the package id with an
     * underscore: row 101 with package 0 gives "101_0". Both getHasPushScoreTaskSet and
     * createScoreTaskBill add to it.
     */
    public Set<String> getHasPushSet() {
        return hasPushSet;
    }

    /**
     * Each row is read for "supplier" and "supplier.id", or for "expert". getConfigParam resets
     * this to null before the supplier steps run.
     */
    public DynamicObject[] getTenderSuppliers() {
        return tenderSuppliers;
    }

    public void setTenderSuppliers(DynamicObject[] tenderSuppliers) {
        this.tenderSuppliers = tenderSuppliers;
    }

    public boolean isPackageSucced() {
        return packageSucced;
    }

    public void setPackageSucced(boolean packageSucced) {
        this.packageSucced = packageSucced;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getScoreTaskObjs() {
        return scoreTaskObjs;
    }

    public void setScoreTaskObjs(List<DynamicObject> scoreTaskObjs) {
        this.scoreTaskObjs = scoreTaskObjs;
    }

    public List<DynamicObject> getTecSumObjs() {
        return tecSumObjs;
    }

    public void setTecSumObjs(List<DynamicObject> tecSumObjs) {
        this.tecSumObjs = tecSumObjs;
    }

    /**
     * Returns the live list. There is no setter, so steps add to it directly.
     */
    public List<DynamicObject> getAllScoreTaskObjs() {
        return allScoreTaskObjs;
    }

    public List<DynamicObject> getAllTecSumObjs() {
        return allTecSumObjs;
    }
}
