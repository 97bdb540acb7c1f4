// Stand-in for the sibling library: JSON text of a value and back (jackson).
package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> T fromJSON(String json, Class type) throws IOException {
        return (T) MAPPER.readValue(json, type);
    }
}
