// Stand-in for the sibling library: users kept out of a project's expert selection (pds_expertexclude
// rows: project, user).
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsExpertSelectUtils {

    public static Set<Long> getExcludedUserIds(ExpertContext context) {
        Set<Long> userIds = new HashSet<>();
        QFilter filter = new QFilter("project.id", "=", context.getProjectId());
        for (DynamicObject row : QueryServiceHelper.query("pds_expertexclude", "user.id", filter.toArray())) {
            userIds.add(row.getLong("user.id"));
        }
        return userIds;
    }
}
