// Stand-in for the sibling library: what an extension point hands its handlers (bill, project, view,
// operation, parameters) and what they hand back (succeeded, message); it starts as succeeded.
package kd.scm.pds.common.extplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.PdsCommonUtils;

public class ExtPluginContext {

    private DynamicObject billObj;
    private long billId;
    private final Map<String, Object> paramMap = new HashMap<>();
    private long projectId;
    private DynamicObject projectObj;
    private String entityId;
    private String operationKey;
    private IFormView view;
    private boolean succed = true;
    private String message;
    private Map<String, Map<String, Object>> paramMap2 = new HashMap<>();

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = PdsCommonUtils.object2Long(billId);
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(Object projectId) {
        this.projectId = PdsCommonUtils.object2Long(projectId);
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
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

    public void setMessage(CharSequence message) {
        this.message = message == null ? null : message.toString();
    }

    public Map<String, Map<String, Object>> getParamMap2() {
        return paramMap2;
    }

    public void setParamMap2(Map<String, Map<String, Object>> paramMap2) {
        this.paramMap2 = paramMap2;
    }
}
