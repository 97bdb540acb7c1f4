/*
 * Sets up the agent assignments on a configuration page opened from a parent bill. On first
 * binding, when agenttype is empty, it reads an extension parameter from pds_flowconfig for the
 * parent's srctype flow, using a separate parameter number for the two aptitude-audit bills. It
 * stores that value as agenttype and resolves a default agentid from it. Before save or submit,
 * and whenever rows are added, the agent column of the entry rows is filled from agentid according
 * to agenttype.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 经办人配置页面
 */
public class SrcConfigAgentEdit extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }

        DynamicObject billObj = parentView.getModel().getDataEntity();

        // Runs only while agenttype is empty, so a saved configuration is not overwritten on
        // reopening.
        if (null == this.getModel().getValue("agenttype")) {
            long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
            String number = "isAgentScoreForBidAssess";
            if ("src_aptitudeaudit".equals(parentView.getEntityId()) || "src_aptitudeaudit2".equals(parentView.getEntityId())) {
                number = "isAgentScoreForAptitude";
            }

            String agentType = (String) ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, number, "0", SrmCommonUtil.getPkValue(billObj));
            this.getModel().setValue("agenttype", agentType);
            // getAgentId reads the agenttype just set on the line above, so these two calls must
            // stay in this order.
            this.getModel().setValue("agentid", getAgentId());
            // The defaults filled in here are not counted as user edits.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
            case "submit":
                this.setAgentId();
                break;
            default:
                break;
        }
    }

    public void setAgentId() {
        // An empty agenttype is treated as "0".
        String agentType = PdsCommonUtils.object2String(this.getModel().getValue("agenttype"), "0");
        // 经办类型为4时不处理
        if ("4".equals(agentType)) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            // Type "0" clears the agent on every row, types other than "0" and "4" copy agentid
            // into every row, and type "4" leaves the rows untouched.
            if ("0".equals(agentType)) {
                row.set("agent", null);
                continue;
            }
            row.set("agent", this.getModel().getValue("agentid"));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        String agentType = PdsCommonUtils.object2String(this.getModel().getValue("agenttype"), "0");
        // 经办类型为0或4时不处理
        if ("0".equals(agentType) || "4".equals(agentType)) {
            return;
        }
        // Each added row is set at its own index, which also covers rows inserted above others.
        for (RowDataEntity row : evt.getRowDataEntities()) {
            this.getModel().setValue("agent", this.getModel().getValue("agentid"), row.getRowIndex());
        }
    }

    /**
     * Maps agenttype to a user id. "1" returns the parent bill's creator. "2" returns the first id
     * from the SYS001 role bidders, and "3" from a role chosen by the parent bill's entity. Any
     * other type, or a null or empty bidder set, gives 0. The parent view must be present, because
     * it is read without a check.
     */
    public long getAgentId() {
        DynamicObject billObj = this.getView().getParentView().getModel().getDataEntity();
        long projectId = SrmCommonUtil.getPkValue(billObj);
        Set<Long> bidderSet = null;
        String agentType = PdsCommonUtils.object2String(this.getModel().getValue("agenttype"), "0");
        switch (agentType) {
            case "1":// 制单人
                return billObj.getLong("creator.id");
            case "2":
                bidderSet = PdsCommonUtils.getBiddersByRoleNumber(projectId, "SYS001");
                return null == bidderSet || bidderSet.isEmpty() ? 0 : bidderSet.iterator().next();
            case "3":// 按当前单据取对应角色
                //资格审查
                if ("src_aptitudeaudit".equals(this.getView().getParentView().getEntityId())) {
                    bidderSet = PdsCommonUtils.getBiddersByRoleNumber(projectId, "SYS019");
                } else if ("src_aptitudeaudit2".equals(this.getView().getParentView().getEntityId())) {//二次审查
                    bidderSet = PdsCommonUtils.getBiddersByRoleNumber(projectId, "SYS020");
                } else {//评标
                    bidderSet = PdsCommonUtils.getBiddersByRoleNumber(projectId, "SYS017");
                }

                return null == bidderSet || bidderSet.isEmpty() ? 0 : bidderSet.iterator().next();
            default:
                return 0;
        }
    }
}
