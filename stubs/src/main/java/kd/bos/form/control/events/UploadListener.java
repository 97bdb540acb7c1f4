// Stand-in for the platform: hears uploads of an attachment panel or toolbar (every method optional).
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
