/*
 * Audit plugin for the project management form that moves a project's flow forward.
 * onPreparePropertys loads the header and main/sub-flow entry fields read by the flow utilities,
 * and onAddValidators adds the audit and submit validators. After the transaction,
 * afterExecuteOperationTransaction reloads each bill and, for projects not ended, marks it handled
 * and advances its current node. When the bill needs audit, it also moves to the next node, syncs
 * child forms and runs the plan-update extension, then saves the bills.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.opplugin.validator.SrcBidCompTplAuditValidator;
import kd.scm.src.opplugin.validator.SrcBidCompTplSubmitValidator;

/**
 * 项目管理表单-审核事务操作插件
 */
public class SrcBidCompTplAuditOp extends AbstractOperationServicePlugIn {

    /**
     * These keys cover the fields that SrcProjectUtil.isEnded and the SrcBidCompTplUtil flow
     * helpers read on each bill later in this plugin.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("currentnodename");
        e.getFieldKeys().add("currentnode");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("entrymainflow.biznode");
        e.getFieldKeys().add("entrymainflow.bizobject");
        e.getFieldKeys().add("entrymainflow.extobject");
        e.getFieldKeys().add("entrymainflow.isflowchart");
        e.getFieldKeys().add("entrymainflow.flowbillstatus");
        e.getFieldKeys().add("entrymainflow.flowbizstatus");
        e.getFieldKeys().add("entrymainflow.nodename");
        e.getFieldKeys().add("entrysubflow.subbiznode");
        e.getFieldKeys().add("entrysubflow.subisaudit");
        e.getFieldKeys().add("entrysubflow.subbizobject");
        e.getFieldKeys().add("entrysubflow.subextobject");
        e.getFieldKeys().add("entrysubflow.subisflowchart");
        e.getFieldKeys().add("entrysubflow.subflowbillstatus");
        e.getFieldKeys().add("entrysubflow.subflowbizstatus");
        e.getFieldKeys().add("entrysubflow.subnodename");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Guard needed because objs[0] supplies the type for the reload below.
        if (objs.length == 0) return;
        Object[] pkVals = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pkVals[i] = objs[i].getPkValue();
        }
        // Reloads by primary key so that the flow changes below start from the stored state after
        // the transaction.
        objs = BusinessDataServiceHelper.load(pkVals, objs[0].getDynamicObjectType());
        for (DynamicObject obj : objs) {
            boolean isEnded = SrcProjectUtil.isEnded(obj);
            if (!isEnded) { // 项目未终止
                // 父流程的单据状态改为已处置
                obj.set("bizstatus", SrcBizStatusEnum.HANDLED.getVal());
                // 更新当前节点
                SrcBidCompTplUtil.updateCurrFlowEntryNode(obj, e.getOperationKey());
                // Only bills that need audit get the next-node move, the child-form sync and the
                // plan update; other bills keep just the handled status and current-node change.
                boolean needAudit = SrcBidCompTplUtil.isNeedAudit(obj);
                if (needAudit) { // 需要提交审核
                    // 父流程的当前节点改为下一节点
                    SrcBidCompTplUtil.updateNextNode(obj, SrcBizStatusEnum.PROCESSING.getVal());
                    // 更新子表单的单据状态到计划对应的业务节点
                    SrcBidCompTplUtil.updateCurrentNode(obj);
                    updateSourcePlan(obj);
                }
            }
        }
        // Saves every reloaded bill in one call, including ended projects that were left
        // unchanged.
        SaveServiceHelper.save(objs);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBidCompTplAuditValidator());
        e.addValidator(new SrcBidCompTplSubmitValidator());
    }

    /**
     * Runs the extension plugins registered under SrcBidCompTplUpdatePlan's simple name, passing
     * the bill with the operation key fixed to "audit" whatever key triggered this operation.
     */
    public void updateSourcePlan(DynamicObject billObj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        context.setOperationKey("audit");
        ExtPluginFactory.executeExtplugin(SrcBidCompTplUpdatePlan.class.getSimpleName(), context, false);
    }
}
