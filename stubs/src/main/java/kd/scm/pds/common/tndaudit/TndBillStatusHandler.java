// Stand-in for the tender app's own audit handler: sets the tender bill's billstatus for the operation
// (audit C, unaudit A) and stores it. Registered under ITndBillAuditHandler in the stubs' plugins.properties.
package kd.scm.pds.common.tndaudit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TndBillStatusHandler implements ITndBillAuditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(TndBillAuditContext context) {
        DynamicObject billObj = context.getBillObj();
        billObj.set("billstatus", "audit".equals(context.getOperationKey()) ? "C" : "A");
        SaveServiceHelper.save(new DynamicObject[] {billObj});
    }
}
