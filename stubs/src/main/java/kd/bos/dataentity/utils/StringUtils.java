// Stand-in for the platform: string tests.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Blank here means null, or a toString that is empty after trimming, so a value of any type is
     * accepted, not only a string.
     */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String substringAfter(String text, String separator) {
        int at = text == null ? -1 : text.indexOf(separator);
        return at < 0 ? "" : text.substring(at + separator.length());
    }
}
