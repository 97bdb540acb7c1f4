// Stand-in for the sibling library: a project's source plan (pds_sourceplan: project, entryentity rows
// with biznode and the plan or actual begin and end dates); a node missing from the plan is an error.
package kd.scm.pds.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PdsSourcePlanUtils {

    /** Sets the node's actual (isActual) or planned dates; the other arguments are not used here. */
    public static void updatePlan(long projectId, Long bizNodeId, Date beginDate, Date endDate, boolean isActual,
            long billId, Object entityKey, Object note) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("pds_sourceplan", "id", new QFilter("project", "=", projectId).toArray());
        DynamicObject row = plan == null ? null : plan.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> r.getLong("biznode.id") == bizNodeId).findFirst().orElse(null);
        if (row == null) {
            throw new KDBizException("no source plan node " + bizNodeId + " for project " + projectId);
        }
        row.set(isActual ? "actbegindate" : "planbegindate", beginDate);
        row.set(isActual ? "actenddate" : "planenddate", endDate);
        SaveServiceHelper.save(new DynamicObject[] {plan});
    }
}
