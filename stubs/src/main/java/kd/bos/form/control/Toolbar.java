// Stand-in for the platform: a toolbar; its item clicks reach the form plug-ins.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;
import kd.bos.stub.FormView;

public class Toolbar extends Control {

    private final List<Object> listeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Toolbar(String key, FormView view) {
        super(key, view);
    }

    public void addItemClickListener(Object listener) {
        listeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Stand-in internals: who hears files uploaded through the toolbar. */
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
