// Stand-in for the platform: the edit control of a number field.
package kd.bos.form.field;

import kd.bos.stub.FormView;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit(String key, FormView view) {
        super(key, view);
    }
}
