// Stand-in for the sibling library: runs the ISrcValidators registered under "<entity>.<operation>"
// (plugins.properties), each on its own data, and gives back the failures' messages, one a line ("" = passed).
package kd.scm.pds.common.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.stub.Plugins;

public class SrcCommonValidatorHelper {

    public static String validate(DynamicObject billObj, String entityName, String operation, IFormView view) {
        StringBuilder messages = new StringBuilder();
        for (ISrcValidator validator : Plugins.instances(entityName + "." + operation, ISrcValidator.class)) {
            SrcValidatorData data = validate(validator, billObj, entityName, operation, view);
            if (!data.isSucced()) {
                messages.append(messages.length() == 0 ? "" : "\n").append(data.getMessage() == null ? "" : data.getMessage().trim());
            }
        }
        return messages.toString();
    }

    /** Runs one validator on its own data for the bill and gives the data back with the outcome. */
    public static SrcValidatorData validate(ISrcValidator validator, DynamicObject billObj, String entityName, String operation, IFormView view) {
        SrcValidatorData data = new SrcValidatorData();
        data.setBillObj(billObj);
        data.setBizObject(entityName);
        data.setOperation(operation);
        data.setView(view);
        validator.validate(data);
        return data;
    }
}
