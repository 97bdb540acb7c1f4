// Stand-in for the platform: copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A copy of the object with copies of its entry rows (references are shared). */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getRowEntity());
                ((DynamicObjectCollection) value).forEach(row -> rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey)));
                value = rows;
            }
            copy.set(key, value);
        });
        if (clearPrimaryKey) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
