// Stand-in for the platform: an attachment panel: the files it shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    public Object getAttachmentData() {
        return attachments;
    }
}
