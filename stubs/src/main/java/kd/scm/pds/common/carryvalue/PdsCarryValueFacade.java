// Stand-in for the sibling library: carries a field of the bill on the view to the bill's component data
// (the component entity's object whose billid is the bill), stored again.
package kd.scm.pds.common.carryvalue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

public class PdsCarryValueFacade {

    public static void carryValueToComponent(IFormView billView, String field, List<String> compKeys) {
        DynamicObject billObj = billView.getModel().getDataEntity();
        for (String compKey : compKeys) {
            DynamicObject compObj = TemplateUtil.getCompData(billObj, compKey);
            if (compObj != null) {
                compObj.set(field, billObj.get(field));
                SaveServiceHelper.save(new DynamicObject[] {compObj});
            }
        }
    }
}
