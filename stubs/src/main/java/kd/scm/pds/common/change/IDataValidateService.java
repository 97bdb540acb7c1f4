// Stand-in for the sibling library's change framework: a check the framework runs on a change bill before
// it is submitted.
package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.TemplateUtil;

public interface IDataValidateService extends Serializable {

    ValidateResult validate(ValidateEvent validateEvent);

    /** The change component: the parameter under its key, else its stored data. */
    default DynamicObject getCompObj(ValidateEvent validateEvent, String compKey) {
        Object compObj = validateEvent.getParams() == null ? null : validateEvent.getParams().get(compKey);
        return compObj instanceof DynamicObject ? (DynamicObject) compObj : TemplateUtil.getCompData(validateEvent.getObj(), compKey);
    }
}
