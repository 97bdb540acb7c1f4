// Stand-in for the platform: values of new entry rows, field by field and row by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        // the fields are named by set(...)
    }

    public void set(String field, Object value, int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rowIndex).put(field, value);
    }

    public Object get(String field, int rowIndex) {
        return rowIndex < rows.size() ? rows.get(rowIndex).get(field) : null;
    }

    /** Stand-in internals: the rows, in order, as field values. */
    public List<Map<String, Object>> rows() {
        return rows;
    }
}
