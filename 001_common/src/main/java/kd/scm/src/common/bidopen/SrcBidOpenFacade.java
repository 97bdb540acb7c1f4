package kd.scm.src.common.bidopen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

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
     * 已选择开标的标段：项目开标标段（src_bidopenpackage，billid 为项目）中勾选了 isselect 的标段
     *
     * @param projectId
     * @param entityName 发起开标的单据
     * @return
     */
    public static Set<Long> getSelectPackageIds(long projectId, Object entityName) {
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
    public static Map<String, Object> pushScoreTask(IFormView view, DynamicObject billObj, String operation, List<?> selectedRowDatas) {
        ExtPluginContext context = ExtPluginFactory.contextOf(billObj, operation, false);
        context.setView(view);
        ExtPluginFactory.executeExtplugin("SrcScoreTaskPush", context, true);
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", context.isSucced());
        resultMap.put("message", context.getMessage());
        return resultMap;
    }
}
