// Stand-in for the platform: the edit control of a field; must-input and visibility show in the view's record.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class FieldEdit extends Control {

    private String fieldKey;

    public FieldEdit(String key, FormView view) {
        super(key, view);
        this.fieldKey = key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setMustInput(boolean mustInput) {
        view.record("mustinput " + getKey() + ": " + mustInput);
    }

    public void setVisible(String context, boolean visible) {
        view.record("visible " + visible + ": " + getKey() + " (" + context + ")");
    }
}
