// Stand-in helper of the platform stand-ins: writes data objects and plain values as JSON, for
// printing what a plug-in computed and for the platform's JSON utilities.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Json {

    public static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    private Json() {
    }

    public static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(plain(value, 2));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Objects become maps; a reference nested deeper than the given levels shows as entity and id. */
    private static Object plain(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            if (depth < 0) {
                map.put("$ref", obj.getDataEntityType().getName());
                map.put("id", obj.getPkValue());
                return map;
            }
            obj.values().forEach((key, item) -> map.put(key, plain(item, item instanceof Collection ? depth : depth - 1)));
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item, depth)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                list.add(plain(item, depth));
            }
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        return value instanceof LocaleString ? value.toString() : value;
    }
}
