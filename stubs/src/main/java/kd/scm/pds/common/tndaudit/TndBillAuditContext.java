// Stand-in for the sibling library: what the tender bill audit handlers get (the bill and the operation).
package kd.scm.pds.common.tndaudit;

import kd.bos.dataentity.entity.DynamicObject;

public class TndBillAuditContext {

    private DynamicObject billObj;
    private String operationKey;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
