// Stand-in for the sibling library: the rounds of a competitive bid (rows of the bill's turnsentry, in order).
package kd.scm.pds.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PdsVieHelper {

    /** The last round of the bill, or null when it has none. */
    public static DynamicObject getLastVieTurnsObj(DynamicObject vieBillObj, Object turns) {
        DynamicObjectCollection rows = vieBillObj.getDynamicObjectCollection("turnsentry");
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
