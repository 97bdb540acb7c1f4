// Stand-in for the sibling library: parameters stored on a configuration object, by id, number or plug-in name.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Values;

public class ExtParameterUtils {

    public static boolean convertToBoolen(Object value) {
        return Values.toBoolean(value);
    }

    /** The parameter's value on the configuration, or the default when it or the parameter is missing. */
    public static Object getExtParameterValueById(String entityName, long id, String key, Object defaultValue, Object billId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(id, entityName);
        return config == null || !config.values().containsKey(key) ? defaultValue : config.get(key);
    }

    /** As above, the configuration found by its plug-in class name (pluginname). */
    public static Object getExtParameterValueByPluginname(String entityName, String pluginName, String key, Object defaultValue) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("pluginname", "=", pluginName).toArray());
        return config == null || !config.values().containsKey(key) ? defaultValue : config.get(key);
    }

    /** The parameter's value on the object itself, or the default when it is missing. */
    public static Object getExtParameterValueByObj(DynamicObject obj, String key, Object defaultValue) {
        Object value = obj.values().containsKey(key) ? obj.get(key) : null;
        return value == null ? defaultValue : value;
    }

    /** As above, the configuration found by its number. */
    public static Object getExtParameterValueByNumber(String entityName, String number, String key, Object defaultValue) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("number", "=", number).toArray());
        return config == null || !config.values().containsKey(key) ? defaultValue : config.get(key);
    }
}
