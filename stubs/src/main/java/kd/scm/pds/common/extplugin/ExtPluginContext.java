// Stand-in for the sibling library: what an extension point hands its handlers (bill, project, view,
// operation, parameters, objects and rows being copied) and what they hand back (succeeded, verified,
// handled, message, filters); it starts as succeeded and verified.
package kd.scm.pds.common.extplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.form.IFormView;
import kd.bos.stub.Values;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Setters store values as given, except that the bill and project ids go through
 * PdsCommonUtils.object2Long and a message is kept as the text of its CharSequence. succed and
 * verifyOk start true and handleOk false; paramMap and the id map are final and start empty, while
 * paramMap2 can be replaced. Lists, sets, arrays and events are kept by reference.
 */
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
    private DynamicObject sourceObj;
    private DynamicObject targetObj;
    private Set<String> excludedFields;
    private List<String> rowProperties;
    private DynamicObject sourceRow;
    private DynamicObject targetRow;
    /**
     * Only get passes its key through Values.plain; put, containsKey and getOrDefault use the key
     * as given, so they can miss an entry that get finds.
     */
    private final Map<Object, Object> sourceId_targetIdMap = new HashMap<Object, Object>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object get(Object key) {
            return super.get(Values.plain(key));
        }
    };
    private List<DynamicObject> sourceObjs;
    private String entryEntityId;
    private List<String> entryKeys;
    private boolean verifyOk = true;
    private boolean handleOk;
    private QFilter qfilters;
    private Set<String> compKeys;
    private HyperLinkClickEvent hyperLinkClickEvent;
    private PropertyChangedArgs propertyChangeArgs;
    private int[] selectIndexs;
    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    private DynamicObject extFilterObj;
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

    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public Set<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(Set<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public List<String> getRowProperties() {
        return rowProperties;
    }

    public void setRowProperties(List<String> rowProperties) {
        this.rowProperties = rowProperties;
    }

    public DynamicObject getSourceRow() {
        return sourceRow;
    }

    public void setSourceRow(DynamicObject sourceRow) {
        this.sourceRow = sourceRow;
    }

    public DynamicObject getTargetRow() {
        return targetRow;
    }

    public void setTargetRow(DynamicObject targetRow) {
        this.targetRow = targetRow;
    }

    /** Source object or row id -> id of its copy (a reference is looked up by its id). */
    public Map<Object, Object> getSourceId_targetIdMap() {
        return sourceId_targetIdMap;
    }

    public List<DynamicObject> getSourceObjs() {
        return sourceObjs;
    }

    public void setSourceObjs(List<DynamicObject> sourceObjs) {
        this.sourceObjs = sourceObjs;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }

    public List<String> getEntryKeys() {
        return entryKeys;
    }

    public void setEntryKeys(List<String> entryKeys) {
        this.entryKeys = entryKeys;
    }

    public boolean isVerifyOk() {
        return verifyOk;
    }

    public void setVerifyOk(boolean verifyOk) {
        this.verifyOk = verifyOk;
    }

    public boolean isHandleOk() {
        return handleOk;
    }

    public void setHandleOk(boolean handleOk) {
        this.handleOk = handleOk;
    }

    public QFilter getQfilters() {
        return qfilters;
    }

    public void setQfilters(QFilter qfilters) {
        this.qfilters = qfilters;
    }

    public Set<String> getCompKeys() {
        return compKeys;
    }

    public void setCompKeys(Set<String> compKeys) {
        this.compKeys = compKeys;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public void setHyperLinkClickEvent(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public PropertyChangedArgs getPropertyChangeArgs() {
        return propertyChangeArgs;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }

    public int[] getSelectIndexs() {
        return selectIndexs;
    }

    public void setSelectIndexs(int[] selectIndexs) {
        this.selectIndexs = selectIndexs;
    }

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public DynamicObject getExtFilterObj() {
        return extFilterObj;
    }

    public void setExtFilterObj(DynamicObject extFilterObj) {
        this.extFilterObj = extFilterObj;
    }

    public Map<String, Map<String, Object>> getParamMap2() {
        return paramMap2;
    }

    public void setParamMap2(Map<String, Map<String, Object>> paramMap2) {
        this.paramMap2 = paramMap2;
    }
}
