package kd.scm.src.common.bidopen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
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
     * 只取已投标的供应商
     *
     * @param qFilter
     */
    public static void addSupplierOpenFilter(QFilter qFilter) {
        qFilter.and("istender", "=", "1");
    }

    /**
     * 更新项目开标状态：还有待报价或已报价(未开标)的采购清单时为未开标(1)，否则为已开标(2)
     *
     * @param projectId
     */
    public static void setProjectOpenStatus(long projectId) {
        QFilter qFilter = new QFilter("project", "=", projectId).and("entrystatus", "in",
                new String[] {ProjectStatusEnums.TOQUOTE.getValue(), ProjectStatusEnums.QUOTED.getValue()});
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        projectObj.set("openstatus", QueryServiceHelper.exists("src_purlistf7", qFilter.toArray()) ? "1" : "2");
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
    }

    /**
     * 综合计算：单据（与项目同id）存在时，按接口名注册的计算步骤依次执行——废标供应商处理、配额准备、
     * 排名排序、排名结果回写采购清单、汇总准备（按其条件取采购清单）、汇总金额，保存采购清单与单据汇总
     *
     * @param entityName 单据标识，如 src_compare
     * @param projectId 项目id
     */
    public static void synthCalculate(String entityName, long projectId) {
        if (!QueryServiceHelper.exists(entityName, projectId)) {
            return;
        }
        SrcCalcContext context = SrcCalcHelper.createContext(entityName, projectId, new SrcGlobalCalcContext(), true);
        ExtPluginFactory factory = ExtPluginFactory.getInstance();
        factory.<ISrcCalculate>getExtPluginInstancesSingle("ISrcCalculate", null).forEach(step -> step.process(context));
        factory.<ISrcRatioPrepare>getExtPluginInstancesSingle("ISrcRatioPrepare", null).forEach(step -> step.process(context));
        factory.<ISrcRankSorter>getExtPluginInstancesSingle("ISrcRankSorter", null).forEach(step -> step.process(context));
        factory.<ISrcRankResult>getExtPluginInstancesSingle("ISrcRankResult", null).forEach(step -> step.process(context));
        if (context.getPurlistList() != null && !context.getPurlistList().isEmpty()) {
            SaveServiceHelper.save(context.getPurlistList().toArray(new DynamicObject[0]));
        }
        factory.<ISrcTotalPrepare>getExtPluginInstancesSingle("ISrcTotalPrepare", null).forEach(step -> step.process(context));
        if (context.getPurlistFilter() != null) {
            context.setPurlistObjs(BusinessDataServiceHelper.load("src_purlistf7", "id", context.getPurlistFilter().toArray()));
        }
        factory.<ISrcTotalProcess>getExtPluginInstancesSingle("ISrcTotalProcess", null).forEach(step -> step.process(context));
        if (context.getBillObjs() != null) {
            SaveServiceHelper.save(context.getBillObjs());
        }
    }

    /**
     * 执行开标公共处理：扩展点名称下注册的处理类，没有注册时执行默认类
     *
     * @param view
     * @param extName
     * @param className
     */
    public static void bidOpenCommHandle(IFormView view, String extName, String className) {
        SrcBidOpenContext context = new SrcBidOpenContext();
        context.setView(view);
        List<ISrcBidOpenHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(extName, null);
        if (handlers.isEmpty()) {
            try {
                handlers = List.of((ISrcBidOpenHandler) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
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
        SrcScoreTaskContext context = SrcScoreTaskFacade.createContext(view, billObj, operation, (List<DynamicObject>) selectedRowDatas);
        SrcScoreTaskFacade.pushScoreTask(context);
        Map<String, Object> resultMap = new HashMap<>(2);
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
     * 已选开标标段：项目开标标段(src_bidopenpackage)中的标段，项目不分标段时为 0（整个项目）
     *
     * @param projectId 项目id
     * @param entityName 下达的单据
     */
    public static Set<Long> getSelectPackageIds(long projectId, Object entityName) {
        Set<Long> packageIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("src_bidopenpackage", "package", new QFilter("billid", "=", projectId).toArray())) {
            packageIds.add(row.getLong("package"));
        }
        if (packageIds.isEmpty()) {
            packageIds.add(0L);
        }
        return packageIds;
    }

    /**
     * 供应商自主开标：标段的投标供应商是否都已开标(openType 为 isaptopen、istecopen...)
     */
    public static boolean isAllSupplierOpen(Object projectId, long packageId, String openType) {
        QFilter filter = new QFilter("billid", "=", projectId).and("istender", "=", "1").and(openType, "!=", "1");
        if (packageId > 0) {
            filter.and("package", "=", packageId);
        }
        return !QueryServiceHelper.exists("src_bidopensupplier", filter.toArray());
    }
}
