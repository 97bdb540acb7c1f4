// Stand-in for the platform: one row read by DB.queryDataSet, its columns by name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Long getLong(String key) {
        Object value = values.get(key);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
