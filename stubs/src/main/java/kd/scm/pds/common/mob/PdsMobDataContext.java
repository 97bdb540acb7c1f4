// Stand-in for the sibling library: what a mobile page's handlers share: the view and its bill, and the
// entry a handler fills (its name, the suffix of its fields, the rows).
package kd.scm.pds.common.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PdsMobDataContext {

    private IFormView view;
    private DynamicObject billObj;
    private String suffix;
    private String entryEntity;
    private DynamicObject[] rows;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }
}
