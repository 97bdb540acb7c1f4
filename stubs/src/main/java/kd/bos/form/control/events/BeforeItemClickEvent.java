// Stand-in for the platform: before a toolbar item's click is handled; a plug-in may cancel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object toolbar, String itemKey) {
        super(toolbar);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
