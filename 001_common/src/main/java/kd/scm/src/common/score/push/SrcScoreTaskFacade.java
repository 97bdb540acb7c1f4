/*
 * Drives a score-task push through extension steps registered under two names, and holds the
 * shared routines those steps call. createContext builds the context, and pushScoreTask runs the
 * ISrcScoreTaskPush steps in order. Results are saved only if every step leaves succed true.
 * Within the steps, getHasPushScoreTaskSet loads existing open tasks. getConfigParam prepares one
 * config row and package by running the SrcScoreTaskGetSupplier steps. createScoreTaskBill then
 * builds the task and any new tech summaries and marks the pair as pushed.
 */
package kd.scm.src.common.score.push;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 评分任务下达公共服务：下达步骤按接口名(ISrcScoreTaskPush)注册，各标段取供应商的步骤按 SrcScoreTaskGetSupplier 注册
 */
public class SrcScoreTaskFacade {

    /**
     * 下达上下文
     */
    public static SrcScoreTaskContext createContext(IFormView view, DynamicObject billObj, String operation,
            List<DynamicObject> selectedRowDatas) {
        SrcScoreTaskContext context = new SrcScoreTaskContext();
        context.setView(view);
        context.setBillObj(billObj);
        context.setOperation(operation);
        context.setSelectedRowDatas(selectedRowDatas);
        return context;
    }

    /**
     * 下达评分任务：依次执行注册的下达步骤，某步失败即停止；成功时保存生成的评分任务、评标汇总和评分设置
     */
    public static void pushScoreTask(SrcScoreTaskContext context) {
        // Steps run in the order the factory returns them, and each one sees whatever the earlier
        // steps left in the context.
        List<ISrcScoreTaskPush> steps = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(ISrcScoreTaskPush.class.getSimpleName(), null);
        for (ISrcScoreTaskPush step : steps) {
            step.process(context);
            if (!context.isSucced()) {
                return;
            }
        }
        // Saving happens only here, after every step has passed, so a failed step leaves nothing
        // written. Tasks and summaries are saved before the config rows.
        if (!context.getAllScoreTaskObjs().isEmpty()) {
            SaveServiceHelper.save(context.getAllScoreTaskObjs().toArray(new DynamicObject[0]));
        }
        if (!context.getAllTecSumObjs().isEmpty()) {
            SaveServiceHelper.save(context.getAllTecSumObjs().toArray(new DynamicObject[0]));
        }
        if (context.getConfigObjs() != null && context.getConfigObjs().length > 0) {
            SaveServiceHelper.save(context.getConfigObjs());
        }
    }

    /**
     * 已下达的评分任务（未结束）：评分设置行id_标段id
     */
    public static void getHasPushScoreTaskSet(SrcScoreTaskContext context) {
        // Tasks with bizstatus E are left out, so their config row and package can be pushed
        // again.
        QFilter filter = new QFilter("project", "=", context.getProjectId()).and("bizstatus", "!=", "E");
        for (DynamicObject task : QueryServiceHelper.query("src_scoretask", "configentry,package", filter.toArray())) {
            context.getHasPushSet().add(task.getLong("configentry") + "_" + task.getLong("package"));
        }
    }

    /**
     * 当前标段与评分设置的下达参数：标段名称；已下达的不再下达；待下达的供应商
     */
    public static void getConfigParam(SrcScoreTaskContext context) {
        DynamicObject packageObj = BusinessDataServiceHelper.loadSingle(context.getPackageId(), "src_packagef7");
        context.setPackageName(packageObj == null ? "" : packageObj.getString("packagename"));
        // Cleared first so that the previous package's suppliers are not reused when the supplier
        // steps set none.
        context.setTenderSuppliers(null);
        // The key is built the same way as in getHasPushScoreTaskSet, e.g. row 101 and package 0
        // give "101_0". On a match, the supplier steps are skipped.
        if (context.getHasPushSet().contains(context.getConfigObj().getLong("id") + "_" + context.getPackageId())) {
            context.setPackageSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("标段(%1$s)的评分任务已下达。", "SrcScoreTaskFacade_0",
                    "scm-src-common", new Object[0]), context.getPackageName()));
            return;
        }
        List<ISrcScoreTaskPush> steps = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(SrcScoreTaskGetSupplier.class.getSimpleName(), null);
        for (ISrcScoreTaskPush step : steps) {
            step.process(context);
        }
    }

    /**
     * 生成当前评分设置行、当前标段的评分任务（评分人、指标类型、待评分的供应商）及供应商的评标汇总
     */
    public static void createScoreTaskBill(SrcScoreTaskContext context) {
        DynamicObject configObj = context.getConfigObj();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("src_scoretask");
        task.set("project", context.getProjectId());
        task.set("package", context.getPackageId());
        task.set("configentry", configObj.getLong("id"));
        task.set("indextype", configObj.get("indextype"));
        task.set("basetype", configObj.getString("indextype.basetype"));
        task.set("scorer", configObj.get("scorer"));
        task.set("bizstatus", "B");
        // tenderSuppliers must be non-null here; getConfigParam leaves it null until a supplier
        // step fills it.
        for (DynamicObject supplier : context.getTenderSuppliers()) {
            task.getDynamicObjectCollection("supplierentry").addNew().set("supplier",
                    context.isExpertEvaluate() ? supplier.get("expert") : supplier.get("supplier"));
            QFilter sumFilter = new QFilter("billid", "=", context.getProjectId())
                    .and("package", "=", context.getPackageId()).and("supplier", "=", supplier.getLong("supplier.id"));
            // Experts get no summary. A supplier that already has a saved summary for this project
            // and package does not get a second one.
            if (!context.isExpertEvaluate() && !QueryServiceHelper.exists(context.getResultCompKeyF7(), sumFilter.toArray())) {
                DynamicObject sum = BusinessDataServiceHelper.newDynamicObject(context.getResultCompKeyF7());
                sum.set("billid", context.getProjectId());
                sum.set("package", context.getPackageId());
                sum.set("supplier", supplier.getLong("supplier.id"));
                context.getTecSumObjs().add(sum);
            }
        }
        context.getScoreTaskObjs().add(task);
        // Once this key is recorded, a later getConfigParam for the same row and package in this
        // run reports the pair as already pushed.
        context.getHasPushSet().add(configObj.getLong("id") + "_" + context.getPackageId());
    }
}
