// Stand-in for the platform: a cache region shared by all sessions (texts by key), in memory.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
