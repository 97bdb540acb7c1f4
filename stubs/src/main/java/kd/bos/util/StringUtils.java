// Stand-in for the platform: string tests.
package kd.bos.util;

/**
 * Blankness here counts only what trim removes.
 */
public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNull(String value) {
        return value == null;
    }
}
