// Stand-in for the platform: multi-language resources; returns the text as given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String resourcePath) {
        return text;
    }

    public static String loadKDString(String text, String resKey, String resourcePath, Object... args) {
        return text;
    }
}
