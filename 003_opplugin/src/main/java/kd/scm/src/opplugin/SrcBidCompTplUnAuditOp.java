/*
 * Unaudit plugin for the project management form that rolls a project's flow back. It prepares the
 * same flow fields as the audit plugin plus sourcetype and auditdate, and adds the unaudit
 * validator. After the transaction it reloads each bill; when the project has not ended it returns
 * the bill to processing and updates the current node. For bills that need audit, it also resets
 * every child node to not started, syncs child forms and runs the plan-update extension with key
 * "unaudit". It then saves all reloaded bills.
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
import kd.scm.src.opplugin.validator.SrcBidCompTplUnAuditValidator;

/**
 * 项目管理表单-反审核事务操作插件
 */
public class SrcBidCompTplUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Same field set as the audit plugin plus sourcetype and auditdate, which the flow helpers or
     * validator may read during unaudit.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("currentnodename");
        e.getFieldKeys().add("currentnode");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizstatus");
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
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBidCompTplUnAuditValidator());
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
        // Reloads by primary key so the rollback works on the stored state after the transaction.
        objs = BusinessDataServiceHelper.load(pkVals, objs[0].getDynamicObjectType());
        for (DynamicObject obj : objs) {
            boolean isEnded = SrcProjectUtil.isEnded(obj);
            if (!isEnded) { // 项目未终止
                // 父流程的单据状态改为处置中
                obj.set("bizstatus", SrcBizStatusEnum.PROCESSING.getVal());
                // 更新当前节点
                SrcBidCompTplUtil.updateCurrFlowEntryNode(obj, e.getOperationKey());
                // Only bills that need audit have their children reset and the plan updated; other
                // bills keep just the processing status and current-node change.
                boolean needAudit = SrcBidCompTplUtil.isNeedAudit(obj);
                if (needAudit) { // 需要撤回审核
                    // 子流程的单据状态重置为未开始
                    SrcBidCompTplUtil.updateAllChildrenNodes(obj, SrcBizStatusEnum.NOTSTART.getVal());
                    // 更新子表单的单据状态到计划对应的业务节点
                    SrcBidCompTplUtil.updateCurrentNode(obj);
                    updateSourcePlan(obj);
                }
            }
        }
        // Saves every reloaded bill in one call, including ended projects left unchanged.
        SaveServiceHelper.save(objs);
    }

    /**
     * Runs the extension plugins registered under SrcBidCompTplUpdatePlan's simple name with the
     * operation key fixed to "unaudit", mirroring the audit plugin's call.
     */
    public void updateSourcePlan(DynamicObject billObj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        context.setOperationKey("unaudit");
        ExtPluginFactory.executeExtplugin(SrcBidCompTplUpdatePlan.class.getSimpleName(), context, false);
    }
}
