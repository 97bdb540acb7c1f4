// Stand-in for the platform: one object of an entity, its properties by name, read by dotted paths
// through references ("supplier.id"); entry collections are created on first use.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(new MainEntityType(entityName));
    }

    /** Stand-in internals: the raw property map, for the store, the loader and the printers. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String property) {
        if (values.containsKey(property)) {
            return values.get(property);
        }
        int dot = property.indexOf('.');
        if (dot < 0) {
            // "supplier_id" is the id of the reference "supplier"
            return property.endsWith("_id") && property.length() > 3 ? get(property.substring(0, property.length() - 3) + ".id") : null;
        }
        Object head = values.get(property.substring(0, dot));
        String rest = property.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // a reference held as its bare id still answers "x.id"
        return head instanceof Number && "id".equals(rest) ? head : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = Values.plain(get(property));
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        return Values.toLong(get(property));
    }

    public int getInt(String property) {
        return (int) Values.toLong(get(property));
    }

    public boolean getBoolean(String property) {
        return Values.toBoolean(get(property));
    }

    public BigDecimal getBigDecimal(String property) {
        BigDecimal value = Values.toBigDecimal(get(property));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String property) {
        return Values.toDate(get(property));
    }

    public DynamicObject getDynamicObject(String property) {
        Object value = get(property);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object value = get(property);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(property);
        values.put(property, rows);
        return rows;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return Values.toLong(values.get("id"));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
