// Stand-in for the platform: writes a response as JSON.
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.bos.stub.Json;

public class JacksonUtil {

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return Json.MAPPER.writeValueAsString(value);
    }
}
