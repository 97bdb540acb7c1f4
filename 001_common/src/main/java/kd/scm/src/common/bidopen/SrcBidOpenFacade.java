/*
 * Static entry points for bid opening and the calculation that follows it. The opening calls
 * select purchase-list rows (src_purlistf7), then flag the matching supplier tender records
 * (src_bidopensupplier), the list entries themselves, or the package records (src_bidopenpackage),
 * and save them at once. After opening, setProjectOpenStatus can derive the project's open status
 * from the rows still left unopened. synthCalculate builds one SrcCalcContext and passes it
 * through the registered plugin groups in a fixed order, saving between stages. bidOpenCommHandle
 * and pushScoreTask hand a view to pluggable handlers, and pushScoreTask reports the outcome as a
 * succed/message map.
 */
package kd.scm.src.common.bidopen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.calc.ISrcCalculate;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.rank.ISrcRankResult;
import kd.scm.src.common.calc.rank.ISrcRankSorter;
import kd.scm.src.common.calc.ratio.ISrcRatioPrepare;
import kd.scm.src.common.calc.total.ISrcTotalPrepare;
import kd.scm.src.common.calc.total.ISrcTotalProcess;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.scm.src.common.score.push.SrcScoreTaskFacade;

/**
 * 开标公共服务
 */
public class SrcBidOpenFacade {

    /**
     * 未开标且项目设置隐藏供应商时，页面隐藏供应商
     *
     * @param view      页面
     * @param projectId 项目id
     */
    public static void hideSupplierName(IFormView view, long projectId) {
        // The whole project is loaded; if the project is missing, the column is left as it is.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        // Both conditions must hold: the hide flag is set and the status is still not opened. Once
        // the project is opened, suppliers stay visible.
        if (null != projectObj && projectObj.getBoolean("ishidesupplier")
                && BidOpenStatusEnums.NOOPEN.getValue().equals(projectObj.getString("openstatus"))) {
            // This method only ever hides the column and never makes it visible again.
            view.setVisible(Boolean.FALSE, "supplier");
        }
    }

    /**
     * 只取已投标的供应商
     *
     * @param qFilter
     */
    public static void addSupplierOpenFilter(QFilter qFilter) {
        // Works on the caller's filter object, the same way the other methods here call and
        // without reassigning the result.
        qFilter.and("istender", "=", "1");
    }

    /**
     * 更新项目开标状态：还有待报价或已报价(未开标)的采购清单时为未开标(1)，否则为已开标(2)
     *
     * @param projectId
     */
    public static void setProjectOpenStatus(long projectId) {
        // Rows still awaiting a quote, or quoted but not opened, count as unopened. For example,
        // one such row gives status 1 and none gives 2.
        QFilter qFilter = new QFilter("project", "=", projectId).and("entrystatus", "in",
                new String[] {ProjectStatusEnums.TOQUOTE.getValue(), ProjectStatusEnums.QUOTED.getValue()});
        // The project must exist, because the loaded object is used directly and then saved back.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        // Only existence is checked, so no rows are loaded to decide the status.
        projectObj.set("openstatus", QueryServiceHelper.exists("src_purlistf7", qFilter.toArray()) ? "1" : "2");
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
    }

    /**
     * 自动开标校验：项目有已报价的采购清单时返回 succed，否则返回原因
     */
    public static String bidAutoOpenVerify(DynamicObject projectObj) {
        // Only QUOTED entries qualify; rows still waiting for quotes give nothing to open.
        QFilter filter = new QFilter("project", "=", projectObj.getPkValue()).and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        if (!QueryServiceHelper.exists("src_purlistf7", filter.toArray())) {
            // Any text other than succed means the check failed, so callers compare against that
            // literal.
            return ResManager.loadKDString("没有已报价的采购清单，不需要开标。", "SrcBidOpenFacade_0", "scm-src-common", new Object[0]);
        }
        // The literal succed is the success value; the result maps below use the same spelling as
        // their key.
        return "succed";
    }

    /**
     * 开启投标文件：按开标操作取技术、商务、资审条件（allopen 技术与商务），条件选中的采购清单所属供应商的投标记录
     * (src_bidopensupplier) 置为技术/商务/资审已开标；没有可开的投标文件时不成功
     *
     * @return succed、message
     */
    public static Map<String, Object> openBidDoc(String opKey, QFilter tecFilter, QFilter bizFilter, QFilter aptFilter) {
        // Maps each open flag on the tender record to the filter that selects its purchase-list
        // rows. For example, allopen yields istecopen and isbizopen, aptopen yields only
        // isaptopen, and an unknown opKey yields none, which ends with succed false.
        Map<String, QFilter> openFilters = new HashMap<>(4);
        if ("allopen".equals(opKey) || "tecopen".equals(opKey)) {
            openFilters.put("istecopen", tecFilter);
        }
        if ("allopen".equals(opKey) || "bizopen".equals(opKey)) {
            openFilters.put("isbizopen", bizFilter);
        }
        if ("aptopen".equals(opKey)) {
            openFilters.put("isaptopen", aptFilter);
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        // Keyed by primary key, so a tender record reached by several rows or several flags is
        // saved once and carries every flag that was set.
        Map<Object, DynamicObject> tenderRows = new LinkedHashMap<>(16);
        for (Map.Entry<String, QFilter> openFilter : openFilters.entrySet()) {
            // A null filter for a requested flag skips that flag instead of failing.
            if (openFilter.getValue() == null) {
                continue;
            }
            // Only project and supplier are read; each row names a supplier whose tender records
            // are then loaded.
            for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "project,supplier", openFilter.getValue().toArray())) {
                // Tender records are matched by project (billid), supplier and tendered flag, so
                // suppliers that did not bid are never opened.
                QFilter tenderFilter = new QFilter("billid", "=", row.getLong("project")).and("supplier", "=", row.getLong("supplier"))
                        .and("istender", "=", "1");
                for (DynamicObject tenderRow : BusinessDataServiceHelper.load("src_bidopensupplier", "id,istecopen,isbizopen,isaptopen", tenderFilter.toArray())) {
                    // The first loaded copy is kept, and each flag is set on that copy, so flags
                    // set by earlier filters are not lost when the record is loaded again.
                    tenderRows.putIfAbsent(tenderRow.getPkValue(), tenderRow);
                    tenderRows.get(tenderRow.getPkValue()).set(openFilter.getKey(), "1");
                }
            }
        }
        // Success means at least one tender record was flagged, and the save runs only in that
        // case.
        resultMap.put("succed", !tenderRows.isEmpty());
        if (tenderRows.isEmpty()) {
            resultMap.put("message", ResManager.loadKDString("没有可开标的投标文件。", "SrcBidOpenFacade_1", "scm-src-common", new Object[0]));
        } else {
            // All flagged records are written in one batch save.
            SaveServiceHelper.save(tenderRows.values().toArray(new DynamicObject[0]));
        }
        return resultMap;
    }

    /**
     * 开启报价：条件选中的采购清单分录置为已开标
     *
     * @return succed、message（开启的分录数）
     */
    public static Map<String, Object> openPurlist(QFilter bizFilter) {
        // Only entrystatus is loaded, since it is the one field changed.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", "entrystatus", bizFilter.toArray());
        for (DynamicObject row : rows) {
            row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        }
        // The save call is skipped when nothing matched.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        // Success is reported even when nothing matched; message carries the count, so 3 opened
        // rows give "3" and none give "0".
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", String.valueOf(rows.length));
        return resultMap;
    }

    /**
     * 一起开标后的标段状态：条件选中的开标标段置为技术、商务已开标
     */
    public static void setPackageOpenStatus(DynamicObject projectObj, QFilter packageFilter) {
        // Only the two flags that the helpers below set are loaded.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopenpackage", "istecopen,isbizopen", packageFilter.toArray());
        for (DynamicObject row : rows) {
            // Opening together sets the technical and business flags in the same pass before the
            // single save.
            updateTecOpenStatus(row);
            updateBizOpenStatus(row);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * 开标组件与其开标记录的标识：模板有供应商开标组件时按供应商开标，否则按标段开标
     */
    public static Map<String, String> getBidOpenNameMap(DynamicObject billObj) {
        Map<String, String> nameMap = new HashMap<>(2);
        // The presence of the supplier-open component in the bill's template decides the mode.
        // Both keys are filled in either case, so callers can look up either one.
        if (TemplateUtil.getAllCompKeyListByTplEntry(billObj).contains("src_supplier_open")) {
            nameMap.put("src_bidopen_open", "src_supplier_open");
            nameMap.put("src_bidopenpackage", "src_supplieropen");
        } else {
            nameMap.put("src_bidopen_open", "src_bidopen_open");
            nameMap.put("src_bidopenpackage", "src_bidopenpackage");
        }
        return nameMap;
    }

    /**
     * 供应商开标的下一个开标顺序：已有的最大顺序加一
     */
    public static Object getMaxOpenRank(long projectId) {
        // Starts at 0, so a project with no supplier-open rows yields 1; existing ranks 1, 4 and 2
        // yield 5.
        int maxRank = 0;
        for (DynamicObject row : QueryServiceHelper.query("src_supplieropen", "rank", new QFilter("billid", "=", projectId).toArray())) {
            maxRank = Math.max(maxRank, row.getInt("rank"));
        }
        // Returned boxed as an Integer inside an Object.
        return maxRank + 1;
    }

    /**
     * 供应商开标后标段的开标状态：项目这些标段的开标标段记录的开标字段置为已开标
     */
    public static void updatePackageOpenStatus(long projectId, Set<Long> packageIds, String openField) {
        // Only records of this project that belong to the given packages are touched.
        QFilter filter = new QFilter("billid", "=", projectId).and("package", "in", packageIds);
        // openField is both loaded and set, so it must name a boolean field of src_bidopenpackage,
        // such as istecopen.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopenpackage", openField, filter.toArray());
        for (DynamicObject row : rows) {
            row.set(openField, Boolean.TRUE);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /** 技术已开标 */
    public static void updateTecOpenStatus(DynamicObject packageObj) {
        // Changes only the object in memory; the caller must save it.
        packageObj.set("istecopen", Boolean.TRUE);
    }

    /** 商务已开标 */
    public static void updateBizOpenStatus(DynamicObject packageObj) {
        // Changes only the object in memory; the caller must save it.
        packageObj.set("isbizopen", Boolean.TRUE);
    }

    /** 资审已开标 */
    public static void updateAptOpenStatus(DynamicObject packageObj) {
        // Changes only the object in memory; the caller must save it.
        packageObj.set("isaptopen", Boolean.TRUE);
    }

    /**
     * 综合计算：单据（与项目同id）存在时，按接口名注册的计算步骤依次执行——废标供应商处理、配额准备、
     * 排名排序、排名结果回写采购清单、汇总准备（按其条件取采购清单）、汇总金额，保存采购清单与单据汇总
     *
     * @param entityName 单据标识，如 src_compare
     * @param projectId 项目id
     */
    public static void synthCalculate(String entityName, long projectId) {
        // projectId is used as the id of a record of entityName; if that record does not exist,
        // nothing is calculated or saved.
        if (!QueryServiceHelper.exists(entityName, projectId)) {
            return;
        }
        // The final true turns on resetPurlist, and the fresh global context means no state is
        // shared with other runs.
        SrcCalcContext context = SrcCalcHelper.createContext(entityName, projectId, new SrcGlobalCalcContext(), true);
        ExtPluginFactory factory = ExtPluginFactory.getInstance();
        // Stage order matters: each group reads what earlier groups left in the context, and
        // within a group the plugins run in the order the factory returns them.
        factory.<ISrcCalculate>getExtPluginInstancesSingle("ISrcCalculate", null).forEach(step -> step.process(context));
        factory.<ISrcRatioPrepare>getExtPluginInstancesSingle("ISrcRatioPrepare", null).forEach(step -> step.process(context));
        factory.<ISrcRankSorter>getExtPluginInstancesSingle("ISrcRankSorter", null).forEach(step -> step.process(context));
        factory.<ISrcRankResult>getExtPluginInstancesSingle("ISrcRankResult", null).forEach(step -> step.process(context));
        // Rows gathered by the rank stages are saved here, because the total stage below reloads
        // purchase-list rows from storage and must see these results.
        if (context.getPurlistList() != null && !context.getPurlistList().isEmpty()) {
            SaveServiceHelper.save(context.getPurlistList().toArray(new DynamicObject[0]));
        }
        factory.<ISrcTotalPrepare>getExtPluginInstancesSingle("ISrcTotalPrepare", null).forEach(step -> step.process(context));
        // When a total-prepare plugin has set a filter, the rows are reloaded in two steps, ids
        // first and then full objects, and they replace purlistObjs.
        if (context.getPurlistFilter() != null) {
            DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", "id", context.getPurlistFilter().toArray());
            context.setPurlistObjs(BusinessDataServiceHelper.load(Arrays.stream(purlistObjs).map(DynamicObject::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType("src_purlistf7")));
        }
        factory.<ISrcTotalProcess>getExtPluginInstancesSingle("ISrcTotalProcess", null).forEach(step -> step.process(context));
        // Only bill objects that the total plugins placed in the context are saved.
        if (context.getBillObjs() != null) {
            SaveServiceHelper.save(context.getBillObjs());
        }
    }

    /**
     * 已选择开标的标段：项目开标标段（src_bidopenpackage，billid 为项目）中勾选了 isselect 的标段
     *
     * @param projectId
     * @param entityName 发起开标的单据
     * @return
     */
    public static Set<Long> getSelectPackageIds(long projectId, Object entityName) {
        // isselect marks the packages the user chose; duplicate package ids collapse in the
        // returned set.
        QFilter qFilter = new QFilter("billid", "=", projectId).and("isselect", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopenpackage", "package.id", qFilter.toArray());
        return rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
    }

    /**
     * 执行开标公共处理：扩展点名称下注册的处理类，没有注册时执行默认类
     *
     * @param view
     * @param extName
     * @param className
     */
    public static void bidOpenCommHandle(IFormView view, String extName, String className) {
        // Each call builds a new context, so handlers never see state from an earlier call.
        SrcBidOpenContext context = new SrcBidOpenContext();
        context.setView(view);
        // Registered handlers take priority; the default class named by className is built only
        // when none is registered.
        List<ISrcBidOpenHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(extName, null);
        if (handlers.isEmpty()) {
            try {
                // The default class must implement ISrcBidOpenHandler and have a no-argument
                // constructor, or the construction or the cast fails.
                handlers = List.of((ISrcBidOpenHandler) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // Reflection failures surface as an unchecked IllegalStateException that wraps the
                // cause.
                throw new IllegalStateException(e);
            }
        }
        // Every handler shares one context, so anything a handler puts there is seen by the
        // handlers after it.
        for (ISrcBidOpenHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 下达评分任务：执行扩展点 SrcScoreTaskPush 下注册的处理类，返回 succed 与 message
     *
     * @param view
     * @param billObj
     * @param operation
     * @param selectedRowDatas
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> pushScoreTask(IFormView view, DynamicObject billObj, String operation, List<?> selectedRowDatas) {
        // The list is cast unchecked to DynamicObject elements, so callers must pass DynamicObject
        // rows.
        SrcScoreTaskContext context = SrcScoreTaskFacade.createContext(view, billObj, operation, (List<DynamicObject>) selectedRowDatas);
        SrcScoreTaskFacade.pushScoreTask(context);
        Map<String, Object> resultMap = new HashMap<>(2);
        // The outcome is read back from the context after the push has run.
        resultMap.put("succed", context.isSucced());
        resultMap.put("message", context.getMessage());
        return resultMap;
    }

    /**
     * 开标后下达评分任务（开标操作 opKey 之后的下一步）
     */
    public static Map<String, Object> pushScoreTask(IFormView view, DynamicObject billObj, String operation, List<Object> selectedRowDatas,
            String opKey) {
        return pushScoreTask(view, billObj, operation, selectedRowDatas);
    }

    /**
     * 供应商自主开标：标段的投标供应商是否都已开标(openType 为 isaptopen、istecopen...)
     */
    public static boolean isAllSupplierOpen(Object projectId, long packageId, String openType) {
        // Looks for any tendered supplier whose openType flag is not 1, and finding none means all
        // are open. For example, three bidders with two opened returns false.
        QFilter filter = new QFilter("billid", "=", projectId).and("istender", "=", "1").and(openType, "!=", "1");
        // A packageId of 0 or less checks the whole project instead of one package.
        if (packageId > 0) {
            filter.and("package", "=", packageId);
        }
        // With no tendered suppliers at all, nothing is found and the result is true.
        return !QueryServiceHelper.exists("src_bidopensupplier", filter.toArray());
    }
}
