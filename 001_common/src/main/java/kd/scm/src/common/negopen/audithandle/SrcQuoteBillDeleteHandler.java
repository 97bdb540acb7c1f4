/*
 * Handler run when a negotiation bill is unaudited. It finds the quote bills for the context's
 * project and turn and deletes them through the delete operation, passing option flags to ignore
 * validation and to treat the caller as having rights. It then sends the purchase-list rows that
 * match the same project-and-turn filter to the src_costdetail cost-detail handling.
 */
package kd.scm.src.common.negopen.audithandle;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.src.common.negopen.ISrcNegUnAuditHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * @Description 删除报价单及成本明细
 */
public class SrcQuoteBillDeleteHandler implements ISrcNegUnAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        deleteQuoteBill(context);
    }

    protected void deleteQuoteBill(SrcNegOpenContext context) {
        QFilter qFilter = new QFilter("project", "=", context.getProjectId());
        qFilter.and("turns", "=", context.getTurns());
        // The same filter is reused for src_purlistf7 below, so that entity must also expose
        // project and turns fields.
        DynamicObjectCollection quoBillCols = QueryServiceHelper.query("tnd_quotebill", "id", new QFilter[] {qFilter});
        List<Long> quoBillIdList = DynamicObjectUtil.col2ListId(quoBillCols, "id");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("delete",
            "tnd_quotebill", quoBillIdList.toArray(new Long[]{}), option);
        // A failed delete is only logged; cost-detail handling still runs afterwards, and no error
        // reaches the caller.
        if (!result.isSuccess()) {
            BizLog.log(ResManager.loadKDString("议价单反审核删除报价单失败", "SrcQuoteBillDeleteHandler_0", "scm-src-common", new Object[0]));
        }
        // 删除成本明细
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id", qFilter.toArray());
        PdsCostDetailUtils.handleCostDetail("src_costdetail", rows, false);
    }
}
