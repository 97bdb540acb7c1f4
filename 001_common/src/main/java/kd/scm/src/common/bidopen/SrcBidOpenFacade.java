package kd.scm.src.common.bidopen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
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
