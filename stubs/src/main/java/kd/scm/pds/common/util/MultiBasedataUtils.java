// Stand-in for the sibling library: reads a multi-select base data field (rows holding fbasedataid).
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MultiBasedataUtils {

    /** The ids of the base data chosen in the object's multi-select field. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
            ids.add(row.getLong("fbasedataid.id"));
        }
        return ids;
    }
}
