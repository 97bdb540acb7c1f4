/*
 * Builds the automatic negotiation filter in two steps. getNegExtFilter narrows the configured
 * extension filter to one project. Its result, once checked for null, is passed to
 * getNegExtFilterPurlistIds to collect the ids of the matching purchase-list rows.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * 自动议价筛选方案：扩展过滤(pds_extfilter)中为议价单(src_negotiatebill)配置的采购清单(src_purlistf7)条件
 */
public class SrcNegotiateFacade {

    /**
     * 项目采购清单的自动议价过滤条件，未设置方案时为 null
     */
    public static QFilter getNegExtFilter(long projectId) {
        QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", "src_negotiatebill", null, null);
        // The project condition is added only when a scheme exists. Callers must test for null,
        // because getNegExtFilterPurlistIds calls toArray on its argument.
        return null == qfilter ? null : qfilter.and("project", "=", projectId);
    }

    /**
     * 符合过滤条件的采购清单id
     */
    public static Set<Long> getNegExtFilterPurlistIds(QFilter qfilter) {
        // Ids go into a set, so rows sharing an id give one entry.
        return QueryServiceHelper.query("src_purlistf7", "id", qfilter.toArray()).stream().map(row -> row.getLong("id"))
                .collect(Collectors.toSet());
    }
}
