// Stand-in for the platform: the edit control of a base data field; plug-ins hear its selection list (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.stub.FormView;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Stand-in internals: who hears the F7 selection. */
    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }
}
