// Stand-in for the sibling library: common helpers (primary key of an object or id, repeated entry rows).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Values;

public class SrmCommonUtil {

    /** The id of a DynamicObject, or the given id as a long; null gives 0. */
    public static long getPkValue(Object obj) {
        return Values.toLong(obj);
    }

    /**
     * Whether entry rows repeat a value of the field (with the other fields, when given, as part of the key):
     * {"succed": false, "message": rows that repeat} on the first repeat, else {"succed": true}.
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field, String field2, String field3) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String key = Values.plain(row.get(field)) + "|" + (field2 == null ? "" : Values.plain(row.get(field2)))
                    + "|" + (field3 == null ? "" : Values.plain(row.get(field3)));
            Integer first = seen.putIfAbsent(key, i + 1);
            if (first != null) {
                result.put("succed", false);
                result.put("message", String.format("第%d行与第%d行数据重复。", first, i + 1));
                return result;
            }
        }
        result.put("succed", true);
        return result;
    }
}
