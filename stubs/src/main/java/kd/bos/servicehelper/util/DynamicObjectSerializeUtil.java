// Stand-in for the platform: objects as text for a page cache (JSON: an array of objects; a nested object is a
// reference or embedded object, an array of objects an entry).
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.stub.Json;

public class DynamicObjectSerializeUtil {

    /**
     * The type is ignored here, whereas the platform writes the objects by the type's properties.
     */
    public static String serialize(Object[] objs, DynamicObjectType type) {
        return Json.write(objs);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        try {
            JsonNode root = Json.MAPPER.readTree(text);
            Object[] objs = new Object[root.size()];
            for (int i = 0; i < root.size(); i++) {
                objs[i] = object(type, root.get(i));
            }
            return objs;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not serialized objects: " + text, e);
        }
    }

    private static DynamicObject object(DynamicObjectType type, JsonNode node) {
        DynamicObject obj = new DynamicObject(type);
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            obj.set(field.getKey(), value(field.getKey(), field.getValue()));
        }
        return obj;
    }

    /**
     * Restores values by JSON kind, not by the type's declared properties as the platform does:
     * whole numbers become Long and dates stay text.
     */
    private static Object value(String key, JsonNode node) {
        if (node.isObject()) {
            return object(new DynamicObjectType(key), node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            node.forEach(item -> rows.add(object(new DynamicObjectType(key), item)));
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return new BigDecimal(node.asText());
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        return node.isNull() ? null : node.asText();
    }
}
