// Stand-in for the sibling library: property lists of objects and entities (the entity's properties are
// those its stored objects hold).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.stub.Store;

public class DynamicObjectUtil {

    /** The property names of an object: its own and those of its entity's stored objects. */
    public static List<String> getDynamicAllProperties(Object obj) {
        Set<String> fields = new LinkedHashSet<>(((DynamicObject) obj).values().keySet());
        for (DynamicObject stored : Store.all(((DynamicObject) obj).getDataEntityType().getName())) {
            fields.addAll(stored.values().keySet());
        }
        return new ArrayList<>(fields);
    }

    /** The entity's property names joined by commas (id first); with entries, entry properties too. */
    public static String getSelectfields(String entityName, boolean withEntry) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject obj : Store.all(entityName)) {
            fields.addAll(obj.values().keySet());
        }
        return String.join(",", fields);
    }

    /** The values of a field of the rows, as ids. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** The primary key, then the entry's fields as "entry.field" (with the head's fields when withHead). */
    public static String getEntrySelectfields(String pk, String entityName, String entryKey, boolean withHead) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add(pk);
        if (withHead) {
            fields.addAll(List.of(getSelectfields(entityName, false).split(",")));
        }
        for (String field : Store.properties(entryKey).keySet()) {
            fields.add(entryKey + "." + field);
        }
        return String.join(",", fields);
    }

    /** The property names of an entry's rows (the entry rows stored under the type's name hold them). */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        return new ArrayList<>(Store.properties(type.getName()).keySet());
    }

    /** The fields of a grid: those the rows of its entry hold in the stored objects of the grid's form. */
    public static List<String> getContainerProperties(Object container) {
        Control grid = (Control) container;
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject obj : Store.all(grid.getView().getEntityId())) {
            obj.getDynamicObjectCollection(grid.getKey()).forEach(row -> fields.addAll(row.values().keySet()));
        }
        fields.remove("id");
        return new ArrayList<>(fields);
    }
}
