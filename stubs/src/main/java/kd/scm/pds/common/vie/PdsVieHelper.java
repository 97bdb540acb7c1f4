// Stand-in for the sibling library: the rounds of a competitive bid (rows of the bill's turnsentry, in order).
package kd.scm.pds.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsVieHelper {

    /** The project's competitive-bid bill (src_competebill, the project's id), or null. */
    public static DynamicObject getVieBillObj(Object projectId) {
        return BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
    }

    /** The last round of the bill, or null when it has none. */
    public static DynamicObject getLastVieTurnsObj(DynamicObject vieBillObj, Object turns) {
        DynamicObjectCollection rows = vieBillObj.getDynamicObjectCollection("turnsentry");
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
