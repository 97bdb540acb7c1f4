/*
 * Finds the business node of the bill being audited by matching the bill's entity name against
 * each main-flow row and each sub-flow row under it. It then records the node's actual end in the
 * sourcing plan through PdsSourcePlanUtils, passing the bill id both as the plan key and as the
 * source bill id. A failed update is written to the business log instead of being thrown, so the
 * operation goes on.
 */
package kd.scm.src.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsSourcePlanUtils;

/**
 * 项目管理表单审核、反审核后更新寻源计划的扩展点，以本类的简单类名注册。
 * 上下文：billObj 为流程单据，operationKey 为 audit 或 unaudit。
 * 审核时单据所在业务节点的实际结束时间为当前时间，反审核时清空；项目没有该节点的计划时只记日志。
 */
public class SrcBidCompTplUpdatePlan implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        String entityKey = billObj.getDataEntityType().getName();
        // 0 stands for "no node found" and is tested below.
        long bizNodeId = 0L;
        // The scan does not stop at a match: a later main or sub row for the same entity
        // overwrites an earlier one, so the last match wins.
        for (DynamicObject row : billObj.getDynamicObjectCollection("entrymainflow")) {
            if (entityKey.equals(row.getString("bizobject"))) {
                bizNodeId = row.getLong("biznode.id");
            }
            for (DynamicObject subRow : row.getDynamicObjectCollection("entrysubflow")) {
                if (entityKey.equals(subRow.getString("subbizobject"))) {
                    bizNodeId = subRow.getLong("subbiznode.id");
                }
            }
        }
        // A bill whose entity appears in no flow row returns here without touching the plan.
        if (bizNodeId == 0L) {
            return;
        }
        // Any operation key other than audit, unaudit included, passes a null end date.
        Date endDate = "audit".equals(context.getOperationKey()) ? TimeServiceHelper.now() : null;
        try {
            // The bill's createtime is passed as the start date for the node.
            PdsSourcePlanUtils.updatePlan(billObj.getLong("id"), bizNodeId, billObj.getDate("createtime"), endDate, true,
                    billObj.getLong("id"), entityKey, null);
        } catch (Exception e) {
            BizLog.log("update source plan--" + e.getMessage() + "--" + this.getClass().getName());
        }
    }
}
