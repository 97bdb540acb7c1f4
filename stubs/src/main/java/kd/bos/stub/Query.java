// Stand-in for the platform's query engine: filters stored objects, builds flat rows of the
// selected paths (or their aliases), one per entry row when an entry's field is selected, and sorts
// by the fields of the order string, selected or not.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** Whole objects that pass the filters, sorted. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Flat rows keyed by the selected paths or their aliases ("a.b as c" or "a.b c"); references read as ids. */
    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        // the fields of the order string that are not selected are read into the rows for the sort only
        List<String[]> read = new ArrayList<>(fields);
        List<String> hidden = new ArrayList<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String name = part.trim().split("\\s+")[0];
            if (!name.isEmpty() && read.stream().noneMatch(field -> field[1].equals(name))) {
                hidden.add(name);
                read.add(new String[] {name, name});
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (DynamicObject obj : Store.all(entity)) {
            String entry = entryOf(obj, fields);
            if (entry == null) {
                if (QFilter.testAll(filters, obj)) {
                    result.add(row(entity, obj, read));
                }
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : new ArrayList<>(rows)) {
                // the filters see this entry row alone
                DynamicObjectCollection single = new DynamicObjectCollection(entry);
                single.add(entryRow);
                obj.set(entry, single);
                if (QFilter.testAll(filters, obj)) {
                    result.add(row(entity, obj, read));
                }
            }
            obj.set(entry, rows);
        }
        sort(result, orderBy);
        result.forEach(row -> hidden.forEach(row.values()::remove));
        return result;
    }

    private static String entryOf(DynamicObject obj, List<String[]> fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            if (dot > 0 && obj.values().get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return field[0].substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject row(String entity, DynamicObject obj, List<String[]> fields) {
        DynamicObject row = new DynamicObject(entity);
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            Object value = obj.get(field[0]);
            if (value == null && dot > 0 && obj.values().get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                DynamicObjectCollection single = (DynamicObjectCollection) obj.values().get(field[0].substring(0, dot));
                value = single.isEmpty() ? null : single.get(0).get(field[0].substring(dot + 1));
            }
            row.set(field[1], value instanceof DynamicObjectCollection ? value : Values.plain(value));
        }
        return row;
    }

    /** Sorts by "a asc, b desc" (the default direction is ascending). */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        list.sort(order);
    }
}
