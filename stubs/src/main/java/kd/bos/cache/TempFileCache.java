// Stand-in for the platform: temporary files a person downloads by URL (domain from UrlService); kept in
// memory, the timeout is not enforced.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.url.UrlService;

public class TempFileCache {

    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public synchronized String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + (files.size() + 1) + "&name=" + name;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** Stand-in internals: the bytes behind a URL, or null. */
    public synchronized byte[] get(String url) {
        return files.get(url);
    }
}
