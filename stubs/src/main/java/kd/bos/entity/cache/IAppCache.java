// Stand-in for the platform: an application-level cache of objects by key.
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> clazz);
}
