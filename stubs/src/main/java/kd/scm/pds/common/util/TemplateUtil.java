// Stand-in for the sibling library: component data of a bill (objects of the component entity whose billid is the bill),
// and the components of a bill's template (template.compentry rows, component.bizobject.number); the default
// template of a business node: the stored pds_bidcomptpl of that node (biznode.number) marked isdefault, else
// the first; a view's entry loaded from the component entity's objects.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Values;

public class TemplateUtil {

    public static DynamicObject getComponentData(String billId, String entityKey) {
        return BusinessDataServiceHelper.loadSingle(entityKey, "id", new QFilter("billid", "=", Long.valueOf(billId)).toArray());
    }

    /** The component of the bill (its entity given too): the same component data, by the bill's id. */
    public static DynamicObject getComponentData(Object billId, String billEntity, String entityKey) {
        return getComponentData(String.valueOf(Values.toLong(billId)), entityKey);
    }

    public static DynamicObject getCompData(DynamicObject billObj, String entityKey) {
        return getComponentData(String.valueOf(billObj.getPkValue()), entityKey);
    }

    /** The components of the bill's template. */
    public static List<String> getCompKeyList(DynamicObject billObj) {
        return getAllCompKeyListByTplEntry(billObj);
    }

    /** A new, saved component object of the bill (the bill's entity is not kept: billid is the link). */
    public static DynamicObject createCompData(String billEntity, long billId, String entityKey) {
        DynamicObject compObj = BusinessDataServiceHelper.newDynamicObject(entityKey);
        compObj.set("billid", billId);
        SaveServiceHelper.save(new DynamicObject[] {compObj});
        return getComponentData(String.valueOf(billId), entityKey);
    }

    /** The components of the bill's template that are not hidden. */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, false);
    }

    public static List<String> getAllCompKeyListByTplEntry(DynamicObject billObj) {
        List<String> compKeys = new ArrayList<>();
        DynamicObject template = billObj.getDynamicObject("template");
        if (template != null) {
            template.getDynamicObjectCollection("compentry").forEach(row -> compKeys.add(row.getString("component.bizobject.number")));
        }
        return compKeys;
    }

    public static void setDefaultTemplate(IDataModel model, String bizNode) {
        DynamicObject template = null;
        for (DynamicObject tpl : BusinessDataServiceHelper.load("pds_bidcomptpl", "id,isdefault", new QFilter("biznode.number", "=", bizNode).toArray())) {
            if (template == null || tpl.getBoolean("isdefault") && !template.getBoolean("isdefault")) {
                template = tpl;
            }
        }
        if (template != null) {
            model.setValue("template", template);
        }
    }

    /**
     * Fills the view's entry with the objects of the entity the filter selects, in that order: each row a copy
     * of one object (the excluded fields and the id left out), its id kept as srcentryid; the view shows it.
     */
    public static void loadCompEntryData(IFormView view, String entityName, QFilter filter, Set<String> excludedFields, String entryKey,
            String orderBy, boolean flag) {
        view.getModel().deleteEntryData(entryKey);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filter.toArray(), orderBy)) {
            DynamicObject row = view.getModel().getEntryRowEntity(entryKey, view.getModel().createNewEntryRow(entryKey));
            obj.values().forEach((property, value) -> {
                if (!"id".equals(property) && (excludedFields == null || !excludedFields.contains(property))) {
                    row.set(property, value);
                }
            });
            row.set("srcentryid", obj.getPkValue());
        }
        view.updateView(entryKey);
    }

    /** The same, the view's data marked unchanged afterwards or not (the last flag is not used here). */
    public static void loadCompEntryData(IFormView view, String entityName, QFilter filter, Set<String> excludedFields, String entryKey,
            String orderBy, boolean flag, boolean isSetUnChange) {
        loadCompEntryData(view, entityName, filter, excludedFields, entryKey, orderBy, flag);
        if (isSetUnChange) {
            view.getModel().setDataChanged(false);
        }
    }

    /** The template's components: all of them, or (isAll false) those whose compentry row is not hidden (isvisible false). */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj, boolean isAll) {
        List<String> compKeys = new ArrayList<>();
        DynamicObject template = billObj.getDynamicObject("template");
        if (template != null) {
            template.getDynamicObjectCollection("compentry").stream()
                    .filter(row -> isAll || !Boolean.FALSE.equals(row.get("isvisible")))
                    .forEach(row -> compKeys.add(row.getString("component.bizobject.number")));
        }
        return compKeys;
    }
}
