// Stand-in for the sibling library: the bid-open control of a project. Its open schemes are stored as
// pds_openscheme objects (project, schemetype 1-3, openrole and encryptrole multi-selects of roles).
package kd.scm.pds.common.opencontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsOpenControlUtils {

    /** Fills, per scheme type, the role ids that open the bids and those that encrypt/decrypt them. */
    public static void getSchemeRoleMap(long projectId, Map<String, Set<Long>> openRoleMap, Map<String, Set<Long>> encryptRoleMap) {
        for (DynamicObject scheme : BusinessDataServiceHelper.load("pds_openscheme", "id", new QFilter("project", "=", projectId).toArray())) {
            addRoles(scheme, "openrole", openRoleMap);
            addRoles(scheme, "encryptrole", encryptRoleMap);
        }
    }

    private static void addRoles(DynamicObject scheme, String field, Map<String, Set<Long>> roleMap) {
        for (DynamicObject row : scheme.getDynamicObjectCollection(field)) {
            roleMap.computeIfAbsent(scheme.getString("schemetype"), type -> new HashSet<>()).add(row.getLong("fbasedataid.id"));
        }
    }

    /** The project members of the context's bill (entryentity rows) by their role (bizrole) id. */
    public static Map<Long, List<DynamicObject>> getBizRoleMap(PdsOpenControlContext context) {
        Map<Long, List<DynamicObject>> roleMap = new HashMap<>();
        for (DynamicObject row : context.getBillObj().getDynamicObjectCollection("entryentity")) {
            roleMap.computeIfAbsent(row.getLong("bizrole.id"), role -> new ArrayList<>()).add(row);
        }
        return roleMap;
    }
}
