/*
 * Post-processes each copied entry row: it resets status-like fields, repoints reference ids to
 * the ids of the copied rows, and clears the package for rows packaged ByItem. Every step is
 * guarded by whether the row's property list contains the field, so one handler serves entries of
 * different shapes without failing on fields they lack.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * @description：复制单据体后的数据处理
 */
public class SrcCopyCompCopyEntryDataAfter implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(ExtPluginContext context) {
        processSpecialData(context);
    }


    protected void processSpecialData(ExtPluginContext context){
        //单据状态
        if(context.getRowProperties().contains("entrystatus")){
            context.getTargetRow().set("entrystatus", BillStatusEnum.SAVE.getVal());
        }

        // 需要报算成本状态
        if(context.getRowProperties().contains("costdetail")) {
            context.getTargetRow().set("costdetail", "0");
        }

        // 处理隐藏字段
        if(context.getRowProperties().contains("project")) {
            // The target row still holds the source's reference. Its value is looked up in the
            // source-to-target id map and written to the hidden _id field, so the copy points at
            // the copied row rather than the source one. A value absent from the map writes null.
            context.getTargetRow().set("project_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("project")));
        }

        if(context.getRowProperties().contains("itemproject")) {
            context.getTargetRow().set("itemproject_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("itemproject")));
        }

        if(context.getRowProperties().contains("tieredproject")) {
            context.getTargetRow().set("tieredproject_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("tieredproject")));
        }

        if(context.getRowProperties().contains("package")) {
            context.getTargetRow().set("package_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("package")));
        }

        // 合包标识为“ByItem”时整包置空
        if(context.getRowProperties().contains("packagename") && "ByItem".equals(context.getSourceRow().getString("packagename"))) {
            context.getTargetRow().set("package_id", 0);
            context.getTargetRow().set("packagename", null);
        }

        if(context.getRowProperties().contains("enrollpackage")) {
            context.getTargetRow().set("enrollpackage_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("enrollpackage")));
        }

        if(context.getRowProperties().contains("purlist")) {
            context.getTargetRow().set("purlist_id", context.getSourceId_targetIdMap().get(context.getTargetRow().get("purlist")));
        }

        // 针对来源--改变操作时修改的来源也变为改变操作“4”
        if(context.getRowProperties().contains("reqsource")) {
            // Every copied row gets source "4" whatever the source row held.
            context.getTargetRow().set("reqsource", "4");
        }
    }
}
