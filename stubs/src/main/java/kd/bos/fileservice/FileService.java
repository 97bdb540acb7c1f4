// Stand-in for the platform: the attachment file service. Files are kept under the folder of the setting
// -Dfileservice.dir (default: the working folder), a file's path relative to it; batchDownload writes a zip
// with one entry "dir/name" per file.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileService {

    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        Path root = Path.of(System.getProperty("fileservice.dir", "."));
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File file : dir.getFiles()) {
                    zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                    zip.write(Files.readAllBytes(root.resolve(file.getPath().replaceFirst("^/+", ""))));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
