// Stand-in for the sibling library's change framework: a handle service's answer (it starts as success:
// a service with nothing to do does not fail the change).
package kd.scm.pds.common.change;

public class HandleResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
