// Stand-in for the sibling library's project copy: from a copy form over a project (field project,
// entryentity rows with tmp_bizobject, the selected ones are copied) it copies the project, then each
// selected component bill (the component entity's object with the project's id, then belonging to the new
// project) with its ISrcCopyCompData
// (pds_extplugin of group SYS41: number "name|compkey", pluginname), running the handlers registered
// under SrcCopyCompGetExcludedFields, SrcCopyProjectHeadData and, per copied entry row,
// SrcCopyCompCopyEntryDataAfter. Returns the new project.
package kd.bos.stub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * Copying reads the source project from the form's project field and gives each copy a context
 * whose target is an empty object of the same entity carrying a fresh id. The excluded-fields and
 * head handlers run on the project's context. Each selected grid row's component bill is then
 * copied under the new project's id, each with its own copy of the excluded fields. The component
 * plug-in's hooks are found by name through reflection, and are skipped when no enabled plug-in
 * row names a class. After each entry row's handlers run, keys ending in _id are turned into
 * references.
 */
public final class CopyHost {

    private CopyHost() {
    }

    public static DynamicObject copy(FormView view) throws ReflectiveOperationException {
        DynamicObject sourceProject = Store.find("src_project", view.getModel().getDataEntity().getLong("project.id"));
        ExtPluginContext context = context(view, sourceProject, Store.newId());
        ExtPluginFactory.executeExtplugin("SrcCopyCompGetExcludedFields", context, true);
        Set<String> excludedFields = context.getExcludedFields();
        ExtPluginFactory.executeExtplugin("SrcCopyProjectHeadData", context, true);
        long targetId = Values.toLong(context.getTargetObj().getPkValue());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        EntryGrid grid = view.getControl("entryentity");
        for (int index : grid.getSelectRows()) {
            String compKey = rows.get(index).getString("tmp_bizobject");
            DynamicObject source = Store.find(compKey, sourceProject.getPkValue());
            if (source != null) {
                copyComp(view, compKey, source, targetId, new HashSet<>(excludedFields));
            }
        }
        return Store.find("src_project", targetId);
    }

    private static ExtPluginContext context(FormView view, DynamicObject source, long targetId) {
        ExtPluginContext context = ExtPluginFactory.contextOf(source, "copy", false);
        context.setView(view);
        context.setSourceObj(source);
        // a new object of the entity: every property of the source, empty
        DynamicObject target = new DynamicObject(source.getDataEntityType().getName());
        source.values().forEach((key, value) -> target.set(key, value instanceof DynamicObjectCollection
                ? new DynamicObjectCollection(((DynamicObjectCollection) value).getRowEntity()) : null));
        target.set("id", targetId);
        context.setTargetObj(target);
        context.getSourceId_targetIdMap().put(source.getPkValue(), targetId);
        return context;
    }

    private static void copyComp(FormView view, String compKey, DynamicObject source, long targetId, Set<String> excludedFields)
            throws ReflectiveOperationException {
        ExtPluginContext context = context(view, source, targetId);
        context.setExcludedFields(excludedFields);
        List<String> entryKeys = new ArrayList<>();
        source.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                entryKeys.add(key);
            }
        });
        Object compData = compData(compKey);
        call(compData, "addOrRemoveExcludedFields", Set.class, excludedFields);
        call(compData, "isNeedCopyComp", ExtPluginContext.class, context);
        if (!context.isSucced()) {
            view.record("not copied: " + compKey);
            return;
        }
        call(compData, "addOrRemoveEntryKeys", List.class, entryKeys);
        DynamicObject target = context.getTargetObj();
        source.values().forEach((key, value) -> {
            if (!(value instanceof DynamicObjectCollection) && !excludedFields.contains(key)) {
                target.set(key, value);
            }
        });
        if (target.values().containsKey("project")) {
            target.set("project", Store.find("src_project", targetId));
        }
        call(compData, "afterCopyProcessHead", ExtPluginContext.class, context);
        for (String entryKey : entryKeys) {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entryKey);
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entryKey)) {
                DynamicObject targetRow = targetRows.addNew();
                sourceRow.values().forEach((key, value) -> {
                    if (!"id".equals(key) && !excludedFields.contains(key)) {
                        targetRow.set(key, value);
                    }
                });
                context.setRowProperties(new ArrayList<>(sourceRow.values().keySet()));
                context.setSourceRow(sourceRow);
                context.setTargetRow(targetRow);
                ExtPluginFactory.executeExtplugin("SrcCopyCompCopyEntryDataAfter", context, true);
                setReferenceIds(targetRow);
            }
        }
        call(compData, "afterCopyProcessEntry", ExtPluginContext.class, context);
        Store.save(target);
        view.record("copied: " + compKey);
    }

    /** As the platform does on save: a property "x_id" set by a handler is the id of reference x (0 or null: none). */
    private static void setReferenceIds(DynamicObject row) {
        for (String key : new ArrayList<>(row.values().keySet())) {
            String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
            if (base != null && row.get(base) instanceof DynamicObject) {
                long id = Values.toLong(row.values().remove(key));
                DynamicObject ref = new DynamicObject(row.getDynamicObject(base).getDataEntityType().getName());
                ref.set("id", id);
                row.set(base, id == 0L ? null : ref);
            }
        }
    }

    /** The component's copy plug-in named in pds_extplugin, or null. */
    private static Object compData(String compKey) throws ReflectiveOperationException {
        QFilter filter = new QFilter("group.number", "=", "SYS41").and("enable", "=", true).and("number", "like", "%|" + compKey);
        for (DynamicObject row : Query.objects("pds_extplugin", new QFilter[] {filter}, null)) {
            if (row.getString("pluginname") != null) {
                return Class.forName(row.getString("pluginname")).getDeclaredConstructor().newInstance();
            }
        }
        return null;
    }

    private static void call(Object compData, String method, Class<?> type, Object arg) throws ReflectiveOperationException {
        if (compData != null) {
            Method hook = compData.getClass().getMethod(method, type);
            hook.invoke(compData, arg);
        }
    }
}
