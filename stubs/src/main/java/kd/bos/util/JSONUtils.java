// Stand-in for the platform: JSON to plain values.
package kd.bos.util;

import java.io.IOException;

import kd.bos.stub.Json;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return Json.MAPPER.readValue(json, clazz);
    }
}
