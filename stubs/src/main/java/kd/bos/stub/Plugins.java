// Stand-in for the platform's metadata that binds plug-ins: every plugins.properties on the class
// path, merged; key = extension point name or "<entity>.<operation>", value = class names in run order.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Plugins {

    private static Map<String, List<String>> registered;

    private Plugins() {
    }

    public static synchronized List<String> classNames(String key) {
        if (registered == null) {
            registered = new LinkedHashMap<>();
            try {
                Enumeration<URL> files = Plugins.class.getClassLoader().getResources("plugins.properties");
                while (files.hasMoreElements()) {
                    // a key twice in one file (files appended into one, as in the example's jar) keeps both values
                    Properties properties = new Properties() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public synchronized Object put(Object key, Object value) {
                            Object old = get(key);
                            return super.put(key, old == null ? value : old + "," + value);
                        }
                    };
                    try (InputStream in = files.nextElement().openStream()) {
                        properties.load(in);
                    }
                    properties.forEach((name, value) -> {
                        for (String className : value.toString().split(",")) {
                            if (!className.trim().isEmpty()) {
                                registered.computeIfAbsent(name.toString(), k -> new ArrayList<>()).add(className.trim());
                            }
                        }
                    });
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return registered.getOrDefault(key, List.of());
    }

    /** New instances of the registered classes that are of the given type, in run order. */
    public static <T> List<T> instances(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : classNames(key)) {
            try {
                Class<?> clazz = Class.forName(className);
                if (type.isAssignableFrom(clazz)) {
                    result.add(type.cast(clazz.getDeclaredConstructor().newInstance()));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return result;
    }
}
