// Stand-in for the platform's database: one in-memory store of objects, by entity and id, for the
// whole process. Reads give copies whose references are resolved to the stored objects.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    /** How many reference levels a read resolves ("project.creator.id" needs two). */
    private static final int DEPTH = 3;

    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final List<String[]> CHANGES = new ArrayList<>();
    private static long lastId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
        CHANGES.clear();
        lastId = 100000L;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** Puts a seeded object as it is, keeping its ids. */
    public static synchronized void put(DynamicObject obj) {
        noteIds(obj);
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put((Long) obj.getPkValue(), obj);
    }

    /** Saves an object: new ids for it and its new entry rows, then a stored copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put((Long) obj.getPkValue(), storedCopy(obj));
        CHANGES.add(new String[] {"saved", entity, String.valueOf(obj.getPkValue())});
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<Long, DynamicObject> objects = DATA.get(entity);
        if (objects != null && objects.remove(Values.toLong(pk)) != null) {
            CHANGES.add(new String[] {"deleted", entity, String.valueOf(pk)});
        }
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Long, DynamicObject> objects = DATA.get(entity);
        DynamicObject obj = objects == null ? null : objects.get(Values.toLong(pk));
        return obj == null ? null : resolvedCopy(obj, DEPTH);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : DATA.getOrDefault(entity, Map.of()).values()) {
            result.add(resolvedCopy(obj, DEPTH));
        }
        return result;
    }

    /** What was saved or deleted since the store was seeded: {"saved"|"deleted", entity, id}. */
    /** The property names that stored objects of the entity, or stored entry rows of that entry key, hold. */
    public static synchronized Map<String, Object> properties(String name) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Map<Long, DynamicObject> objects : DATA.values()) {
            for (DynamicObject obj : objects.values()) {
                if (obj.getDataEntityType().getName().equals(name)) {
                    obj.values().forEach(properties::putIfAbsent);
                }
                if (obj.values().get(name) instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) obj.values().get(name)).forEach(row -> row.values().forEach(properties::putIfAbsent));
                }
            }
        }
        return properties;
    }

    public static synchronized List<String[]> changes() {
        return new ArrayList<>(CHANGES);
    }

    /** Stand-in internals for transactions: what is stored now (stored objects are never changed in place). */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        DATA.forEach((entity, objects) -> copy.put(entity, new LinkedHashMap<>(objects)));
        return new Object[] {copy, CHANGES.size()};
    }

    /** Stand-in internals for transactions: puts back a snapshot and forgets the changes made since. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] saved = (Object[]) snapshot;
        DATA.clear();
        DATA.putAll((Map<String, Map<Long, DynamicObject>>) saved[0]);
        CHANGES.subList((Integer) saved[1], CHANGES.size()).clear();
    }

    private static void noteIds(DynamicObject obj) {
        lastId = Math.max(lastId, Values.toLong(obj.getPkValue()));
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    noteIds(row);
                }
            }
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static boolean stored(DynamicObject ref) {
        Map<Long, DynamicObject> objects = DATA.get(ref.getDataEntityType().getName());
        return objects != null && objects.containsKey(Values.toLong(ref.getPkValue()));
    }

    /** Entry rows are copied; a reference to a stored object is kept as its entity and id. */
    private static DynamicObject storedCopy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getRowEntity());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(storedCopy(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (stored(ref)) {
                    DynamicObject keyOnly = new DynamicObject(ref.getDataEntityType());
                    keyOnly.set("id", ref.getPkValue());
                    value = keyOnly;
                } else {
                    value = storedCopy(ref);
                }
            }
            copy.set(key, value);
        });
        return copy;
    }

    private static DynamicObject resolvedCopy(DynamicObject obj, int depth) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getRowEntity());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(resolvedCopy(row, depth)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                Map<Long, DynamicObject> objects = DATA.get(ref.getDataEntityType().getName());
                DynamicObject target = objects == null ? null : objects.get(Values.toLong(ref.getPkValue()));
                value = depth == 0 ? new DynamicObject(ref.getDataEntityType()) : resolvedCopy(target == null ? ref : target, depth - 1);
                if (depth == 0) {
                    ((DynamicObject) value).set("id", ref.getPkValue());
                }
            }
            copy.set(key, value);
        });
        return copy;
    }
}
