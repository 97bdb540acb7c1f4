// Stand-in for the sibling library: the bill an ISrcValidator checks and its outcome; it starts as succeeded.
package kd.scm.pds.common.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SrcValidatorData {

    private DynamicObject billObj;
    private Object bizObject;
    private String operation;
    private IFormView view;
    private Set<Long> purlistIds;
    private boolean succed = true;
    private String message;
    /** The packages the check concerns; null for all. */
    private Set<Long> packageIds;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public Object getBizObject() {
        return bizObject;
    }

    public void setBizObject(Object bizObject) {
        this.bizObject = bizObject;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Set<Long> getPurlistIds() {
        return purlistIds;
    }

    public void setPurlistIds(Set<Long> purlistIds) {
        this.purlistIds = purlistIds;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Long> getPackageIds() {
        return packageIds;
    }
}
