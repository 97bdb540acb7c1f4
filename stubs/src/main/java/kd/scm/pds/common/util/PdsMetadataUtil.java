// Stand-in for the sibling library: form metadata by form key (display name from MetadataServiceHelper);
// combo items from value -> caption, in value order; the choices of a combo field: the distinct values
// its entity's stored objects hold; a control's field name (no field metadata here: its key); the field names of an entity: the `fields` rows (key
// "entry.field", name "Entry name.Field name") of its stored bos_entityobject.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.stub.Store;

public class PdsMetadataUtil {

    public static FormMetadata getFormMetaData(String formId) {
        return new FormMetadata(MetadataServiceHelper.getDataEntityType(formId).getDisplayName());
    }

    public static List<ComboItem> getComboProp(String entityName, String fieldName) {
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject obj : Store.all(entityName)) {
            if (obj.get(fieldName) != null) {
                values.add(obj.getString(fieldName));
            }
        }
        List<ComboItem> items = new ArrayList<>();
        values.forEach(value -> items.add(new ComboItem(new LocaleString(value), value)));
        return items;
    }

    public static String getFieldDisplayName(Control control) {
        return control.getKey();
    }

    public static Map<String, String> getProMap(String entityKey, boolean withBaseProps) {
        Map<String, String> names = new LinkedHashMap<>();
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", "fields", new QFilter("number", "=", entityKey).toArray());
        if (entity != null) {
            entity.getDynamicObjectCollection("fields").forEach(field -> names.put(field.getString("key"), field.getString("name")));
        }
        return names;
    }

    public static List<ComboItem> buildPropComboItems(Map<String, String> captionByValue) {
        List<ComboItem> items = new ArrayList<>();
        new TreeMap<>(captionByValue).forEach((value, caption) -> items.add(new ComboItem(new LocaleString(caption), value)));
        return items;
    }
}
