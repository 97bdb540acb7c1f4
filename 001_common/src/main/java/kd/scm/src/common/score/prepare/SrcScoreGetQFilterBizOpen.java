/*
 * Narrows a score-entry query filter according to business bid opening. Outside the review form,
 * it queries src_bidopenpackage for rows flagged isbizopen = 1 and collects their billid values as
 * project ids. Indexes whose base type is "2" are then kept only for those projects, and this
 * condition is ANDed onto the caller's filter.
 */
package kd.scm.src.common.score.prepare;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.score.SrcScoreContext;

public class SrcScoreGetQFilterBizOpen implements ISrcScoreGetQFilter {

    private static final long serialVersionUID = 1L;


    @Override
    public QFilter buildQFilter(SrcScoreContext context, QFilter qfilter) {
        if ("src_evaluateassist".equals(context.getView().getEntityId())) {
            // 复核不走项目开标逻辑
            return qfilter;
        }
        QFilter openfilter = new QFilter("isbizopen", "=", "1");
        // 业务开标
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopenpackage", "billid", openfilter.toArray());

        // With no business-opened package only indexes whose base type is not "2" are kept,
        // and no empty "in" list is built.
        if (rows.size() == 0) {
            return qfilter.and(new QFilter("indextype.basetype", "!=", "2"));
        }
        // The set drops duplicate bill ids before they become the "in" list.
        Set<Long> projectIds = rows.stream()
                .map(e -> e.getLong("billid"))
                .collect(Collectors.toSet());


        QFilter baseTypeFilter = new QFilter("indextype.basetype", "!=", "2");
        QFilter baseTypeFilter2 = new QFilter("indextype.basetype", "=", "2");
        baseTypeFilter2.and("project", "in", projectIds);

        // The combined condition is basetype != "2" OR (basetype = "2" AND project in the opened
        // projects).
        baseTypeFilter.or(baseTypeFilter2);
        return qfilter.and(baseTypeFilter);

    }


}
