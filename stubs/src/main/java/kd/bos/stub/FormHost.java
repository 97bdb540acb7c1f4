// Stand-in for the platform's form host: opens a view on a stored bill (or a new one) or a list,
// runs the open sequence on its plug-ins, then fires the events a person causes:
// set:field=value[:row], click:key, item:key, op:key, f7:field[:row], link:field:row,
// closed:actionId[:json], confirm:callbackId:Yes|No|Cancel, select:entry:row[,row], addrow:entry,
// upload:toolbar:file[,file] (or to an attachment panel), close,
// remove:panel:name[,name]. A business exception (KDBizException) is shown to the person, as the
// platform does, and noted in the view's record. A list's columns are the fields its objects hold, its
// rows come from its data provider.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;

public final class FormHost {

    /** The events a person can cause, as written on the example's command line. */
    public static final Pattern EVENT = Pattern.compile(
            "(set):([^=]+)=(.*?)(?::(\\d+))?|(click|item|op):(.+)|(f7):([^:]+)(?::(\\d+))?|(link):([^:]+):(\\d+)"
                    + "|(closed):([^:]+)(?::(.*))?|(confirm):(.+):(Yes|No|Cancel)|(select):([^:]+):([\\d,]+)|(addrow):(.+)|(upload):([^:]+):(.+)|(close)|(remove):([^:]+):(.+)", Pattern.DOTALL);

    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private FormHost() {
    }

    /** The open view with that page id, or null. */
    public static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /**
     * Opens a bill (or dynamic) form on the stored object of the form's entity with that primary key,
     * or on a new one (id 0) when the key is null, and runs the open sequence: preOpenForm,
     * registerListener, afterCreateNewData (new only), beforeBindData, afterBindData; then a stored bill opens the
     * component pages of its template (PdsBillCompTplEdit.openComponents).
     */
    public static FormView open(String formId, Object pk, Map<String, Object> params, IFormView parent, AbstractFormPlugin... plugins) {
        DynamicObject data;
        if (pk == null) {
            data = new DynamicObject(formId);
            data.set("id", 0L);
        } else {
            data = Store.find(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " with id " + pk);
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pk);
        parameter.setBillStatus(pk == null ? null : BillOperationStatus.EDIT);
        FormView view = start(parameter, formId, params, data, parent, null, plugins);
        if (pk != null) {
            PdsBillCompTplEdit.openComponents(view);
        }
        return view;
    }

    /**
     * Opens the list form of an entity with the rows a person selected, and runs the open sequence:
     * preOpenForm, registerListener, setFilter (then the list's rows are noted), beforeBindData, afterBindData.
     */
    public static FormView openList(String formId, Object[] selected, Map<String, Object> params, IFormView parent,
            AbstractFormPlugin... plugins) {
        return start(new ListShowParameter(), formId, params, new DynamicObject(formId), parent, selected, plugins);
    }

    private static synchronized FormView start(FormShowParameter parameter, String formId, Map<String, Object> params, DynamicObject data,
            IFormView parent, Object[] selected, AbstractFormPlugin[] plugins) {
        parameter.setFormId(formId);
        parameter.setAppId(formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        FormView view = new FormView("page" + (VIEWS.size() + 1), parameter, data, parent, selected);
        VIEWS.put(view.getPageId(), view);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
            view.plugins().add(plugin);
        }
        shown(view, () -> {
            view.fire(plugin -> plugin.preOpenForm(new PreOpenFormEventArgs(parameter)));
            EventObject event = new EventObject(view);
            view.fire(plugin -> plugin.registerListener(event));
            if (selected != null) {
                BillList list = view.getControl("billlistap");
                SetFilterEvent filter = new SetFilterEvent(list);
                view.fire(plugin -> {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).setFilter(filter);
                    }
                });
                // the columns are the fields the list's objects hold; the rows come from the data provider
                List<IListColumn> columns = new ArrayList<>();
                new LinkedHashSet<>(Query.objects(formId, new QFilter[0], null).stream().flatMap(obj -> obj.values().keySet().stream())
                        .collect(Collectors.toList())).forEach(field -> columns.add(new IListColumn() {
                            @Override
                            public String toString() {
                                return field;
                            }
                        }));
                BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(list, columns);
                BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(list);
                view.fire(plugin -> {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).beforeCreateListColumns(columnsArgs);
                        ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
                    }
                });
                ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
                provider.setQuery(formId, filter.getCustomQFilters().toArray(new QFilter[0]));
                List<Object> ids = new ArrayList<>();
                provider.getData(0, Integer.MAX_VALUE).forEach(obj -> ids.add(obj.getPkValue()));
                view.record("list " + formId + ": " + ids);
            } else if (data.getLong("id") == 0L) {
                view.fire(plugin -> plugin.afterCreateNewData(event));
            }
            view.fire(plugin -> plugin.beforeBindData(event));
            view.fire(plugin -> plugin.afterBindData(event));
        });
        return view;
    }

    /** Fires one event (syntax: EVENT) on the view. */
    public static void fire(FormView view, String event) {
        Matcher m = EVENT.matcher(event);
        if (!m.matches()) {
            throw new IllegalArgumentException("not an event: " + event);
        }
        Object returnData = m.group(13) == null ? null : json(m.group(15));
        shown(view, () -> {
            if (m.group(1) != null) {
                set(view, m.group(2), m.group(3), m.group(4));
            } else if ("click".equals(m.group(5))) {
                Control control = view.getControl(m.group(6));
                view.fire(plugin -> {
                    if (plugin.listensToClick(m.group(6))) {
                        plugin.click(new EventObject(control));
                    }
                });
            } else if ("item".equals(m.group(5))) {
                BeforeItemClickEvent click = new BeforeItemClickEvent(view, m.group(6));
                view.fire(plugin -> plugin.beforeItemClick(click));
                if (click.isCancel()) {
                    view.record("item " + m.group(6) + ": cancelled");
                }
            } else if (m.group(5) != null) {
                view.invokeOperation(m.group(6));
            } else if (m.group(7) != null) {
                f7(view, m.group(8), m.group(9) == null ? view.getModel().currentRowOf(m.group(8)) : Integer.parseInt(m.group(9)));
            } else if (m.group(10) != null) {
                HyperLinkClickEvent click = new HyperLinkClickEvent(view, m.group(11), Integer.parseInt(m.group(12)));
                List<HyperLinkClickListener> listeners = new ArrayList<>();
                view.controls().stream().filter(EntryGrid.class::isInstance)
                        .forEach(grid -> listeners.addAll(((EntryGrid) grid).getHyperLinkListeners()));
                listeners.forEach(listener -> listener.hyperLinkClick(click));
            } else if (m.group(13) != null) {
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, m.group(14), returnData);
                view.fire(plugin -> plugin.closedCallBack(closed));
            } else if (m.group(19) != null) {
                EntryGrid grid = view.getControl(m.group(20));
                int[] rows = Arrays.stream(m.group(21).split(",")).mapToInt(Integer::parseInt).toArray();
                grid.selectRows(rows, rows[0]);
            } else if (m.group(24) != null && view.getControl(m.group(25)) instanceof AttachmentPanel) {
                ((AttachmentPanel) view.getControl(m.group(25))).upload(m.group(26).split(","));
            } else if (m.group(24) != null) {
                Toolbar toolbar = view.getControl(m.group(25));
                UploadEvent upload = new UploadEvent(toolbar, m.group(26).split(","));
                new ArrayList<>(toolbar.getUploadListeners()).forEach(listener -> listener.upload(upload));
            } else if (m.group(28) != null) {
                ((AttachmentPanel) view.getControl(m.group(29))).remove(m.group(30).split(","));
            } else if (m.group(27) != null) {
                view.close();
            } else if (m.group(22) != null) {
                int row = view.getModel().createNewEntryRow(m.group(23));
                AfterAddRowEventArgs added = new AfterAddRowEventArgs(new RowDataEntity(row));
                view.fire(plugin -> plugin.afterAddRow(added));
            } else {
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(view, m.group(17), MessageBoxResult.valueOf(m.group(18)));
                view.fire(plugin -> plugin.confirmCallBack(answer));
            }
        });
    }

    /** A typed value: text read as the field's current value is (yes/no, number, base data id, date; a date's text as a date). */
    private static void set(FormView view, String field, String text, String row) {
        FormModel model = view.getModel();
        Object old = row == null ? model.getValue(field) : model.getValue(field, Integer.parseInt(row));
        Object value = text;
        if (text.isEmpty()) {
            value = null;
        } else if (old instanceof Boolean) {
            value = Values.toBoolean(text);
        } else if (old instanceof BigDecimal) {
            value = new BigDecimal(text);
        } else if (old instanceof Number || old instanceof DynamicObject) {
            value = Long.valueOf(text);
        } else if (old instanceof Date || old == null && text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            value = Values.toDate(text);
        }
        if (row == null) {
            model.setValue(field, value);
        } else {
            // a person edits a cell of the row: it becomes the entry's current row
            if (model.entryOf(field) != null) {
                model.setEntryCurrentRowIndex(model.entryOf(field), Integer.parseInt(row));
            }
            model.setValue(field, value, Integer.parseInt(row));
        }
    }

    /** The field's selection list: the plug-ins add filters or cancel; the outcome is noted. */
    private static void f7(FormView view, String field, int row) {
        BasedataEdit edit = view.getControl(field);
        String entry = view.getModel().entryOf(field);
        if (entry != null && row >= 0) {
            // the row the person opens the picker on is the entry's current row
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        BeforeF7SelectEvent select = new BeforeF7SelectEvent(edit, FormModel.property(field), row, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getF7Listeners())) {
            listener.beforeF7Select(select);
        }
        if (select.isCancel()) {
            view.record("f7 " + field + ": cancelled");
            return;
        }
        QFilter filter = list.getListFilterParameter().getFilter();
        String orderBy = list.getListFilterParameter().getOrderBy();
        view.record("f7 " + field + ": filters " + select.getCustomQFilters() + (filter == null ? "" : ", list filter " + filter)
                + (orderBy == null ? "" : ", order by " + orderBy));
    }

    private static Object json(String text) {
        try {
            return text == null ? null : Json.MAPPER.readValue(text, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("not JSON: " + text);
        }
    }

    private static void shown(FormView view, Runnable run) {
        try {
            run.run();
        } catch (KDBizException e) {
            view.record("exception: " + e.getMessage());
        }
    }
}
