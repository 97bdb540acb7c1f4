// Stand-in for the sibling library: component data of a bill (objects of the component entity whose billid is the bill).
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateUtil {

    public static DynamicObject getComponentData(String billId, String entityKey) {
        return BusinessDataServiceHelper.loadSingle(entityKey, "id", new QFilter("billid", "=", Long.valueOf(billId)).toArray());
    }
}
