// Stand-in for the sibling library: what question handlers are given (view, bill, origin: 1 question,
// 2 reply) and hand back (succeeded, message); it starts as succeeded.
package kd.scm.pds.common.question;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PdsQuestionContext {

    private IFormView view;
    private DynamicObject billObj;
    private String origin;
    private boolean succed = true;
    private String message;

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

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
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
}
