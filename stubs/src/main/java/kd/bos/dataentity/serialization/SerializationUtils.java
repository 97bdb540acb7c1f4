// Stand-in for the platform: JSON serialization of plain values (maps, lists, sets).
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.stub.Json;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        try {
            return Json.MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toJsonString(Object value) {
        return Json.write(value);
    }
}
