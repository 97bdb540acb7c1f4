// Stand-in for the platform: string tests.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
