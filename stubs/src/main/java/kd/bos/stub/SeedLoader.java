// Stand-in for the platform's data import: loads a JSON seed file into the store.
// Format: { "entity": [ {object}, ... ], ... }; {"$ref": "entity", "id": 5} is a reference,
// an array of objects is an entry, an array of references is a multi-select (rows with fbasedataid).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

/**
 * Reads the whole JSON tree and builds one DynamicObject for each array element under each entity
 * name. Its properties are filled recursively through fill and value. When its primary key reads 0
 * it gets a fresh Store id, and it then goes to Store.put.
 */
public final class SeedLoader {

    private SeedLoader() {
    }

    public static void load(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            load(in);
        }
    }

    public static void load(InputStream in) throws IOException {
        JsonNode root = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readTree(in);
        if (root == null || !root.isObject()) {
            throw new IOException("seed data must be a JSON object of entity arrays");
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entity = it.next();
            for (JsonNode node : entity.getValue()) {
                DynamicObject obj = new DynamicObject(new MainEntityType(entity.getKey()));
                fill(obj, node, false);
                if ((Long) obj.getPkValue() == 0L) {
                    obj.set("id", Store.newId());
                }
                Store.put(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, JsonNode node, boolean inRow) {
        node.fields().forEachRemaining(field -> obj.set(field.getKey(), value(field.getKey(), field.getValue(), inRow)));
    }

    private static Object value(String key, JsonNode node, boolean inRow) {
        if (node.isObject()) {
            if (node.has("$ref")) {
                DynamicObject ref = new DynamicObject(new MainEntityType(node.get("$ref").asText()));
                ref.set("id", node.path("id").asLong());
                return ref;
            }
            DynamicObject embedded = new DynamicObject(new DynamicObjectType(key));
            fill(embedded, node, inRow);
            return embedded;
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            for (JsonNode item : node) {
                // Rows nested inside another row get a SubEntryType, while top-level entry rows
                // get a plain DynamicObjectType.
                DynamicObject row = new DynamicObject(inRow ? new SubEntryType(key) : new DynamicObjectType(key));
                rows.add(row);
                if (item.has("$ref")) {
                    row.set("fbasedataid", value(key, item, true));
                } else {
                    fill(row, item, true);
                }
                if ((Long) row.getPkValue() == 0L) {
                    row.set("id", Store.newId());
                }
            }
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
