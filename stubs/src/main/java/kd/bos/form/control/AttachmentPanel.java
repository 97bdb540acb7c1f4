// Stand-in for the platform: an attachment panel: the files it shows; files a person uploads to it or removes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.stub.FormView;

public class AttachmentPanel extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
        view.record("attachments " + getKey() + ": " + attachments.size());
    }

    /** A person uploads files: each is a temporary attachment of the current user; the listeners hear it. */
    public void upload(String[] files) {
        List<Map<String, Object>> uploaded = new ArrayList<>(attachments);
        Object[] urls = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> file = new HashMap<>();
            file.put("name", files[i].substring(files[i].lastIndexOf('/') + 1));
            file.put("url", files[i]);
            file.put("creator", RequestContext.get().getUserName());
            file.put("temp", true);
            uploaded.add(file);
            urls[i] = file;
        }
        attachments = uploaded;
        view.record("uploaded " + getKey() + ": " + String.join(", ", files));
        UploadEvent event = new UploadEvent(this, urls);
        new ArrayList<>(listeners).forEach(listener -> listener.upload(event));
    }

    /** A person removes files by name from the panel; the listeners hear it after. */
    public void remove(String[] names) {
        List<String> removed = List.of(names);
        List<Map<String, Object>> kept = new ArrayList<>(attachments);
        kept.removeIf(file -> removed.contains(file.get("name")));
        attachments = kept;
        view.record("removed " + getKey() + ": " + String.join(", ", names));
        Object[] urls = removed.stream().map(name -> Map.of("name", name)).toArray();
        UploadEvent event = new UploadEvent(this, urls);
        new ArrayList<>(listeners).forEach(listener -> listener.afterRemove(event));
    }

    public Object getAttachmentData() {
        return attachments;
    }
}
