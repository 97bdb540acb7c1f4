// Stand-in for the sibling library: creates the cost-detail bill (entity of the context, id = the context's
// bill id, i.e. the purchase-list row) when it is not stored yet.
package kd.scm.pds.common.costdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class PdsCostDetailCreateBill implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!QueryServiceHelper.exists(context.getEntityId(), context.getBillId())) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(context.getEntityId());
            bill.set("id", context.getBillId());
            bill.set("billstatus", "A");
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
