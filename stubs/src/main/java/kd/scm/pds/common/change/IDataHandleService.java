// Stand-in for the sibling library's change framework: what the framework runs when a change bill is
// audited, to write the change into the project's bills.
package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

public interface IDataHandleService extends Serializable {

    HandleResult handle(HandleEvent handleEvent);

    /** The change component: the parameter under its key, else its stored data. */
    default DynamicObject getCompObj(HandleEvent handleEvent, String compKey) {
        Object compObj = handleEvent.getParams() == null ? null : handleEvent.getParams().get(compKey);
        return compObj instanceof DynamicObject ? (DynamicObject) compObj : TemplateUtil.getCompData(handleEvent.getObj(), compKey);
    }

    /** The change bill's project, loaded as the given entity. */
    default DynamicObject getProjectObj(HandleEvent handleEvent, String entityName) {
        return BusinessDataServiceHelper.loadSingle(handleEvent.getObj().getLong("project.id"), entityName);
    }
}
