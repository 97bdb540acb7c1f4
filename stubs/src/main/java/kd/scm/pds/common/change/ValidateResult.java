// Stand-in for the sibling library's change framework: a validate service's answer (it starts as
// success), with the project and the change component that the shared checks found.
package kd.scm.pds.common.change;

import kd.bos.dataentity.entity.DynamicObject;

public class ValidateResult {

    private boolean success = true;
    private String message;
    private DynamicObject projectObj;
    private DynamicObject chgCompObj;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message == null ? null : message.toString();
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getChgCompObj() {
        return chgCompObj;
    }

    public void setChgCompObj(DynamicObject chgCompObj) {
        this.chgCompObj = chgCompObj;
    }
}
