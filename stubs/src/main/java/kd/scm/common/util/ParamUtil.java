// Stand-in for the sibling library: application parameters, read from the stored bos_appparam objects (app, then each parameter as a field).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class ParamUtil {

    /** The parameter of the application, or null when it is not set. */
    public static Object getParamObj(String appId, String key) {
        for (DynamicObject param : Query.objects("bos_appparam", new QFilter("app", "=", appId).toArray(), null)) {
            if (param.get(key) != null) {
                return param.get(key);
            }
        }
        return null;
    }
}
