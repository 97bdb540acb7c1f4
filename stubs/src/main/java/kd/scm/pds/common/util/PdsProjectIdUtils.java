// Stand-in for the sibling library: the projects of the current user's scoring rows (src_scoreanalyse:
// scorer, scored "1" or "0", project) in a scoring status: "0" rows not scored yet, "1" rows scored.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsProjectIdUtils {

    public static Set<Long> getAllMyScoreProjectIds(String scoreStatus) {
        QFilter filter = new QFilter("scorer", "=", RequestContext.get().getCurrUserId()).and("scored", "=", scoreStatus);
        Set<Long> projectIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_scoreanalyse", "project.id", filter.toArray())) {
            projectIds.add(row.getLong("project.id"));
        }
        return projectIds;
    }
}
