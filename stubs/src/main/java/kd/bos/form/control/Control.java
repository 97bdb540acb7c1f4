// Stand-in for the platform: a control of a view, by key; what it shows goes to the view's record.
package kd.bos.form.control;

import kd.bos.stub.FormView;

public class Control {

    private final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public FormView getView() {
        return view;
    }
}
