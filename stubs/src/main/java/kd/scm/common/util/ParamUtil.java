// Stand-in for the sibling library: application parameters, stored as bos_appparam objects (appid and one
// field per parameter); a missing parameter is null.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamUtil {

    public static Object getParamObj(String appId, String key) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_appparam", "id", new QFilter("appid", "=", appId).toArray());
        return param == null ? null : param.get(key);
    }
}
