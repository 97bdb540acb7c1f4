// Stand-in for the sibling library: purchase-list rows of a project (src_purlistf7: project, purlist =
// the original row, entrystatus).
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;

public class PdsPurlistUtils {

    /** Per original purchase-list row, how many of the project's rows carrying it are in one of the statuses. */
    public static Map<Long, Integer> getValidPurilstCount(long projectId, Set<String> statuses) {
        QFilter qfilter = new QFilter("project", "=", projectId).and("entrystatus", "in", statuses);
        Map<Long, Integer> countMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilter.toArray())) {
            countMap.merge(row.getLong("purlist.id"), 1, Integer::sum);
        }
        return countMap;
    }

    /** The original purchase-list rows of the project that are ended (a row carrying them is terminated). */
    public static Set<Long> getPurilstEndIds(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId).and("entrystatus", "=", ProjectStatusEnums.TERMINATED.getValue());
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilter.toArray())) {
            ids.add(row.getLong("purlist.id"));
        }
        return ids;
    }
}
