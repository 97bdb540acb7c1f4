// Stand-in for the sibling library: reads and sets a multi-select base data field (rows holding fbasedataid).
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MultiBasedataUtils {

    /** The ids of the base data chosen in the object's multi-select field. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
            ids.add(row.getLong("fbasedataid.id"));
        }
        return ids;
    }

    /** Sets the row's multi-select field to the base data of these ids (of the entity the field already holds, else bd_supplier). */
    public static void setMultiBasedataForEntryRow(DynamicObject row, Set<Long> ids, String key) {
        DynamicObjectCollection rows = row.getDynamicObjectCollection(key);
        String entityName = rows.isEmpty() || rows.get(0).getDynamicObject("fbasedataid") == null ? "bd_supplier"
                : rows.get(0).getDynamicObject("fbasedataid").getDataEntityType().getName();
        rows.clear();
        for (Long id : ids) {
            DynamicObject basedata = new DynamicObject(entityName);
            basedata.set("id", id);
            rows.addNew().set("fbasedataid", basedata);
        }
    }

    /** Sets the object's multi-select field to the base data chosen in these rows. */
    public static void setMultiBasedataForObject(DynamicObject obj, DynamicObjectCollection sourceRows, String key) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
        rows.clear();
        for (DynamicObject sourceRow : sourceRows) {
            rows.addNew().set("fbasedataid", sourceRow.get("fbasedataid"));
        }
    }
}
