// Stand-in for the platform: a form view: its model, controls by key, page cache, parent view, show
// parameter and plug-ins. What a person would see is kept as plain text lines (record()): messages
// and notifications, confirm boxes, visible/enabled changes, forms shown, operations run, data
// returned to the parent, closing.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private final String pageId;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final IFormView parent;
    /** A list form: the primary keys of the selected rows; null for a bill form. */
    private final Object[] selected;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> record = new ArrayList<>();
    private Object returned;

    FormView(String pageId, FormShowParameter showParameter, DynamicObject data, IFormView parent, Object[] selected) {
        this.pageId = pageId;
        this.showParameter = showParameter;
        this.model = new FormModel(this, data);
        this.parent = parent;
        this.selected = selected;
    }

    /** Stand-in internals: the plug-ins, in the order they hear the events. */
    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** Stand-in internals: runs a hook on every plug-in. */
    public void fire(Consumer<AbstractFormPlugin> hook) {
        new ArrayList<>(plugins).forEach(hook);
    }

    /** Stand-in internals: what a person saw, line by line. */
    public List<String> record() {
        return record;
    }

    /** Stand-in internals: notes what a person sees. */
    public void record(String line) {
        record.add(line);
    }

    /** Stand-in internals: the controls created so far. */
    public List<Control> controls() {
        return new ArrayList<>(controls.values());
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        IFormView main = this;
        while (main.getParentView() != null) {
            main = main.getParentView();
        }
        return main;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.view(pageId);
    }

    /**
     * No form metadata here, so the kind of a control follows its key and the data: billlistap is
     * the bill list, a key with "entry" an entry grid, attachmentpanel the attachment panel, a key
     * starting with "tb" or holding "toolbar" a toolbar, "btn..." a button; a field is a number
     * field when it holds a number, a combo when it holds text, else a base data field.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            if ("billlistap".equals(k)) {
                return new BillList(k, this, selected == null ? new Object[0] : selected);
            } else if (k.contains("entry")) {
                return new EntryGrid(k, this);
            } else if ("attachmentpanel".equals(k)) {
                return new AttachmentPanel(k, this);
            } else if (k.startsWith("tb") || k.contains("toolbar")) {
                return new Toolbar(k, this);
            } else if (k.startsWith("btn")) {
                return new Control(k, this);
            }
            Object value = model.getValue(k);
            if (value instanceof Number) {
                return new DecimalEdit(k, this);
            }
            return value instanceof String ? new ComboEdit(k, this) : new BasedataEdit(k, this);
        });
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        record("enable " + enabled + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        record("enable " + enabled + " row " + rowIndex + ": " + String.join(", ", keys));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + " | " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm " + options + " " + listener.getCallBackId() + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** Opens nothing: notes the form, its bill and status, show type, custom params, close callback. */
    @Override
    public void showForm(FormShowParameter parameter) {
        StringBuilder line = new StringBuilder("show ").append(parameter.getFormId());
        if (parameter instanceof BillShowParameter) {
            BillShowParameter bill = (BillShowParameter) parameter;
            line.append(" pk=").append(bill.getPkId()).append(" status=").append(bill.getBillStatus());
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            line.append(" filter=").append(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        line.append(' ').append(parameter.getOpenStyle().getShowType()).append(" params=").append(Json.write(parameter.getCustomParams()));
        if (parameter.getCloseCallBack() != null) {
            line.append(" callback=").append(parameter.getCloseCallBack().getActionId());
        }
        record(line.toString());
    }

    /**
     * beforeDoOperation to the plug-ins; unless cancelled, the operation host on the bill (a list
     * form: the selected rows), noted with its result, then afterDoOperation.
     */
    @Override
    public void invokeOperation(String operationKey) {
        FormOperate operate = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation " + operationKey + ": cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return;
        }
        Object[] objects = selected == null ? new Object[] {model.getDataEntity()} : selected;
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, getEntityId(), objects, OperateOption.create(), this);
        record("operation " + operationKey + ": " + (result.isSuccess() ? "success" : "failed: " + String.join("; ", result.getErrors())));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        fire(plugin -> plugin.afterDoOperation(after));
    }

    @Override
    public void returnDataToParent(Object data) {
        returned = data;
        String text;
        try {
            text = Json.write(data);
        } catch (IllegalStateException e) {
            // an object that does not print as JSON (it holds the view): its class
            text = data.getClass().getSimpleName();
        }
        record("return to parent: " + text);
    }

    /** Stand-in internals: what was last returned to the parent. */
    public Object returned() {
        return returned;
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("send form action: " + view.getEntityId());
    }

    @Override
    public void updateView() {
        // the record shows values as they are
    }

    @Override
    public void updateView(String key) {
        // the record shows values as they are
    }

    @Override
    public void download(String url) {
        record("download: " + url);
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        record(event.isCancel() ? "close cancelled" : "closed");
    }
}
