/*
 * Blocks submission while the project still has batch-decision bills that are not audited. The
 * check applies only to sourcing flows whose "isbatchdecision" extension parameter is on. process
 * reads that parameter from "pds_flowconfig" using the flow id under the project's "srctype",
 * defaulting to false. It calls verifyBatDecAudit only when the value is true; otherwise the
 * context is left untouched.
 */
package kd.scm.src.formplugin.negotiate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;

public class SrcNegotiateVerifyBatDecAudit implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        long sourceFlowId = context.getView().getModel().getDataEntity().getLong("projectf7.srctype.id");
        boolean isBatchDecision = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
            "pds_flowconfig", sourceFlowId,
            "isbatchdecision", false, context.getView().getModel().getDataEntity().getLong("projectf7.id")));

        if (isBatchDecision) {
            this.verifyBatDecAudit(context);
        }
    }

    protected void verifyBatDecAudit(ExtPluginContext context) {
        long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");

        // Matches this project's "src_batchdecision" records whose billstatus is anything but
        // audited and whose template business node is the batch-decision node. A single match is
        // enough to fail.
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        qfilter.and("template.biznode.number", "=", PdsBizNodeEnums.BATCHDECISION.getValue());
        if (QueryServiceHelper.exists("src_batchdecision", qfilter.toArray())) {
            context.setMessage(ResManager.loadKDString("该项目关联的分批定标单没有全部审核，请先审核后，再提交。", "SrcNegotiateVerifyBatDecAudit_0", "scm-src-formplugin",
                new Object[0]));
            context.setSucced(false);
        }
    }
}
