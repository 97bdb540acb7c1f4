// Stand-in for the sibling library: ranks groups of rows by the sum of a value field.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsCalculateUtils {

    /**
     * Each group's sum of the field, ranked from 1 (ascending, or descending when desc); equal sums share a rank.
     * Result by group key: rank, value, isvalid ("1" when the rank is within selectNum, else "0").
     */
    public static Map<String, Map<String, Object>> getRankMapFromGroupMap(Map<String, List<DynamicObject>> groupMap,
            String valueField, boolean desc, int selectNum) {
        Map<String, BigDecimal> sums = new HashMap<>();
        groupMap.forEach((key, rows) -> sums.put(key,
                rows.stream().map(row -> row.getBigDecimal(valueField)).reduce(BigDecimal.ZERO, BigDecimal::add)));
        List<String> keys = new ArrayList<>(sums.keySet());
        keys.sort((a, b) -> desc ? sums.get(b).compareTo(sums.get(a)) : sums.get(a).compareTo(sums.get(b)));
        Map<String, Map<String, Object>> rankMap = new HashMap<>();
        int rank = 0;
        for (int i = 0; i < keys.size(); i++) {
            if (i == 0 || sums.get(keys.get(i)).compareTo(sums.get(keys.get(i - 1))) != 0) {
                rank = i + 1;
            }
            Map<String, Object> valueMap = new HashMap<>(4);
            valueMap.put("rank", rank);
            valueMap.put("value", sums.get(keys.get(i)));
            valueMap.put("isvalid", rank <= selectNum ? "1" : "0");
            rankMap.put(keys.get(i), valueMap);
        }
        return rankMap;
    }
}
