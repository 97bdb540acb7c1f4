// Stand-in for the platform: the data model of a view over one object: header fields and entry rows
// (create, batch create, delete, count, current row; a field set or batch-created is base data, taking the id, where
// it holds an object or a stored object of the form's entity holds a reference there). A changed value is told to the plug-ins
// (propertyChanged), except between beginInit and endInit.
package kd.bos.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel extends AbstractFormDataModel {

    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;
    private boolean dataChanged;

    FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** A field by name, as the change events and F7 events name it. */
    public static IDataEntityProperty property(String name) {
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public LocaleString getDisplayName() {
                return new LocaleString(name);
            }
        };
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(data.getDataEntityType().getName());
    }

    /** The entry whose rows hold the field, or null for a header field (no schema: the data tells). */
    String entryOf(String key) {
        if (data.values().containsKey(key)) {
            return null;
        }
        for (Map.Entry<String, Object> entry : data.values().entrySet()) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    if (row.values().containsKey(key)) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }

    /** The current row of the field's entry, or -1 for a header field. */
    int currentRowOf(String key) {
        String entry = entryOf(key);
        return entry == null ? -1 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String key) {
        int row = currentRowOf(key);
        return row < 0 ? data.get(key) : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryRowEntity(entry, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null && rowIndex >= 0 && !data.values().containsKey(key)) {
            // a field no row holds yet: the first entry that has the row
            for (Map.Entry<String, Object> item : data.values().entrySet()) {
                if (entry == null && item.getValue() instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) item.getValue()).size() > rowIndex) {
                    entry = item.getKey();
                }
            }
        }
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        Object old = target.get(key);
        String refEntity = old instanceof DynamicObject ? ((DynamicObject) old).getDataEntityType().getName() : baseDataOf(entry, key);
        if (refEntity != null && value instanceof Object[]) {
            // a multi-select base data field takes the ids and holds one fbasedataid row for each
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            for (Object id : (Object[]) value) {
                rows.addNew().set("fbasedataid", reference(refEntity, id));
            }
            value = rows;
        } else if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            // a base data field takes the id and holds the object
            value = reference(refEntity, value);
        }
        target.set(key, value);
        if (!initializing && !Objects.equals(Values.plain(old), Values.plain(value))) {
            PropertyChangedArgs args = new PropertyChangedArgs(property(key), new ChangeData(Math.max(rowIndex, 0), old, value));
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Stand-in internals: whether the data is marked changed. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Map<String, Object> fields : values.rows()) {
            DynamicObject row = rows.addNew();
            fields.forEach((field, value) -> {
                String refEntity = value == null || value instanceof DynamicObject ? null : baseDataOf(entryKey, field);
                row.set(field, refEntity != null ? reference(refEntity, value) : value);
            });
        }
    }

    /** A base data field's entity: the one a stored object of this form holds there as a reference (header or entry, or in a multi-select field's first row), else null. */
    private String baseDataOf(String entryKey, String field) {
        for (DynamicObject stored : Store.all(data.getDataEntityType().getName())) {
            Object holder = entryKey == null ? List.of(stored) : stored.values().get(entryKey);
            for (Object row : holder instanceof List ? (List<?>) holder : List.of()) {
                Object value = ((DynamicObject) row).values().get(field);
                if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
                    value = ((DynamicObjectCollection) value).get(0).get("fbasedataid"); // a multi-select field's rows
                }
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getDataEntityType().getName();
                }
            }
        }
        return null;
    }

    private static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = Store.find(entity, id);
        if (ref == null) {
            ref = new DynamicObject(entity);
            ref.set("id", Values.toLong(id));
        }
        return ref;
    }

    @Override
    public DynamicObjectType getEntityEntity(String key) {
        return new DynamicObjectType(key);
    }
}
