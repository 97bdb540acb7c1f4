// Stand-in for the platform: the page cache of a view, strings by key (null when absent).
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
