// Stand-in for the sibling library: the items of a combo field, from stored bos_comboitem objects (entity,
// entry, field, value, name).
package kd.scm.pds.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ComboEditUtils {

    /** The name of the value of the object's combo field. */
    public static String getComboKeyByValue(DynamicObject obj, String field, String value) {
        QFilter filter = new QFilter("entity", "=", obj.getDataEntityType().getName()).and("field", "=", field).and("value", "=", value);
        DynamicObject item = QueryServiceHelper.queryOne("bos_comboitem", "name", filter.toArray());
        return item == null ? value : item.getString("name");
    }

    /** Value -> name (a LocaleString) of the combo field of the entity's entry. */
    public static Map<String, Object> getComboKeyValueMapFromEntry(String entityName, String entryKey, String field) {
        QFilter filter = new QFilter("entity", "=", entityName).and("entry", "=", entryKey).and("field", "=", field);
        Map<String, Object> items = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_comboitem", "value,name", filter.toArray(), "id")) {
            items.put(row.getString("value"), new LocaleString(row.getString("name")));
        }
        return items;
    }
}
