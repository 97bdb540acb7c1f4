/*
 * Contract for plugins that narrow the review-scheme lookup; getQFilterMap builds the two-key map
 * they return. PatternFilterUtils reads only the qfilter entry, so orderby has no effect there.
 */
package kd.scm.src.common.patternfilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 格式预定过滤：返回 qfilter（过滤条件）与 orderby（排序），返回 null 表示不过滤
 */
public interface IPatternFilter extends Serializable {

    Map<String, Object> getQFilter(PatternFilterContext context);

    default Map<String, Object> getQFilterMap(QFilter qfilter, String orderBy) {
        Map<String, Object> filterMap = new HashMap<>(2);
        filterMap.put("qfilter", qfilter);
        filterMap.put("orderby", orderBy);
        return filterMap;
    }
}
