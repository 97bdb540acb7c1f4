// Stand-in for the platform: JSON deserialization of plain values.
package kd.bos.login.actions;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, clazz);
    }
}
