// Stand-in for the platform: the list of bills of a list form, with the rows a person selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class BillList extends Control {

    private final Object[] selected;

    public BillList(String key, FormView view, Object[] selected) {
        super(key, view);
        this.selected = selected;
    }

    public String getBillFormId() {
        return view.getEntityId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }
}
