// Stand-in for the sibling library: property lists of objects and entities (the entity's properties are
// those its stored objects hold).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
}
