// Stand-in for the sibling library: cost details (an entity whose objects name their purchase-list row in purlist);
// the bills whose rows may always take a cost detail (the supplier's quote bill and the contract).
package kd.scm.pds.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class PdsCostDetailUtils {

    public static List<Object> allowSetCostDetailEntitys() {
        return List.of("tnd_quotebill", "src_contract");
    }

    /** Deletes the cost details of the purchase-list rows (ids in "id") unless keep is set. */
    public static void handleCostDetail(String entityName, DynamicObjectCollection purlistRows, boolean keep) {
        if (keep || purlistRows.isEmpty()) {
            return;
        }
        Object[] ids = purlistRows.stream().map(row -> row.getLong("id")).toArray();
        DeleteServiceHelper.delete(entityName, new QFilter("purlist", "in", ids).toArray());
    }
}
