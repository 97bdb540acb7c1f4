// Stand-in for the platform: files uploaded to or removed from a control, by their URLs.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object control, Object[] urls) {
        super(control);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
