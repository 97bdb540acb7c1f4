// Stand-in for the platform: the edit control of a combo field: its choices.
package kd.bos.form.field;

import java.util.List;

import kd.bos.stub.FormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        view.record("combo " + getKey() + ": " + items);
    }
}
