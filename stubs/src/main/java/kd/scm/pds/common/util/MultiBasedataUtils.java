// Stand-in for the sibling library: reads and sets a multi-select base data field (rows holding fbasedataid;
// the base data entity is that of the rows already there, else bd_supplier).
package kd.scm.pds.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class MultiBasedataUtils {

    /** The ids of the base data chosen in the object's multi-select field. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
            ids.add(row.getLong("fbasedataid.id"));
        }
        return ids;
    }

    /** The field of the object then holds the one base data. */
    public static void setMultiBasedataForBillObj(DynamicObject obj, long id, String key) {
        setRows(obj.getDynamicObjectCollection(key), Set.of(id));
    }

    /** The field of the model's object then holds the base data. */
    public static void setMultiBasedataForModel(IDataModel model, Collection<Long> ids, String key) {
        setRows(model.getDataEntity().getDynamicObjectCollection(key), ids);
    }

    private static void setRows(DynamicObjectCollection rows, Collection<Long> ids) {
        String entity = rows.isEmpty() || rows.get(0).getDynamicObject("fbasedataid") == null ? "bd_supplier"
                : rows.get(0).getDynamicObject("fbasedataid").getDataEntityType().getName();
        rows.clear();
        for (long id : ids) {
            DynamicObject ref = new DynamicObject(entity);
            ref.set("id", id);
            rows.addNew().set("fbasedataid", ref);
        }
    }

    /** Sets the row's multi-select field to the base data of these ids (of the entity the field already holds, else bd_supplier). */
    public static void setMultiBasedataForEntryRow(DynamicObject row, Set<Long> ids, String key) {
        setRows(row.getDynamicObjectCollection(key), ids);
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
