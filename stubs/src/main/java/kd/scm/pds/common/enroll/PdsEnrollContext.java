// Stand-in for the sibling library: what the enrolment steps share (the enrolment bill, its project,
// supplier and packages, the rows made so far); it starts as succeeded.
package kd.scm.pds.common.enroll;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each field has a plain getter and setter with no checks or copying, so lists are shared with
 * whoever set them; succed starts true and stays so until a step sets it false.
 */
public class PdsEnrollContext {

    private DynamicObject billObj;
    private long projectId;
    private DynamicObject projectObj;
    private long supplierId;
    private List<DynamicObject> packageObjs;
    private String manageType;
    private boolean autoPublish;
    private boolean succed = true;
    private String message;
    private List<DynamicObject> enrollSupplierList;
    private List<DynamicObject> selectSupplierList;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public List<DynamicObject> getPackageObjs() {
        return packageObjs;
    }

    public void setPackageObjs(List<DynamicObject> packageObjs) {
        this.packageObjs = packageObjs;
    }

    public String getManageType() {
        return manageType;
    }

    public void setManageType(String manageType) {
        this.manageType = manageType;
    }

    public boolean isAutoPublish() {
        return autoPublish;
    }

    public void setAutoPublish(boolean autoPublish) {
        this.autoPublish = autoPublish;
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

    public List<DynamicObject> getEnrollSupplierList() {
        return enrollSupplierList;
    }

    public void setEnrollSupplierList(List<DynamicObject> enrollSupplierList) {
        this.enrollSupplierList = enrollSupplierList;
    }

    public List<DynamicObject> getSelectSupplierList() {
        return selectSupplierList;
    }

    public void setSelectSupplierList(List<DynamicObject> selectSupplierList) {
        this.selectSupplierList = selectSupplierList;
    }
}
