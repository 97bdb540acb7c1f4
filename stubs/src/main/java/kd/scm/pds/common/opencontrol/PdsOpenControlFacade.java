// Stand-in for the sibling library: bid-opening control. A control detail (pds_opencontroldetail)
// records which bill of a project the control applies to.
package kd.scm.pds.common.opencontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class PdsOpenControlFacade {

    public static void createControlDetail(ExtPluginContext context) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("pds_opencontroldetail");
        detail.set("project", context.getProjectObj());
        detail.set("entitykey", context.getEntityId());
        detail.set("billid", context.getBillObj().getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {detail});
    }
}
