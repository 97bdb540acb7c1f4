// Stand-in for the sibling library: finds the component configuration (pds_compconfig) of a bill.
// A configuration names the bill (bizobject) and component (compkey); its group fields (org,
// srctype) narrow it where set. Bills in getSpecialBills() take the group values from their project.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Values;

public class PdsCompConfigUtil {

    /** Whether the view's parent is the project's form. */
    public static boolean parentIsProject(IFormView view) {
        return view.getParentView() != null && "src_project".equals(view.getParentView().getEntityId());
    }

    /** Whether the project on the parent form holds another template than its stored one. */
    public static boolean isTemplateChanged(IFormView view) {
        DynamicObject bill = view.getParentView().getModel().getDataEntity();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        return stored != null && stored.getLong("template.id") != bill.getLong("template.id");
    }

    public static List<String> getGroupKeys() {
        return List.of("org", "srctype");
    }

    public static Set<String> getSpecialFields() {
        return Set.of("org", "srctype");
    }

    public static Set<String> getSpecialBills() {
        return Set.of("src_decision", "src_compare", "src_bidassess");
    }

    /** Reads a group value of a bill: special fields of special bills come from the bill's project. */
    public static BiFunction<DynamicObject, String, Object> getFunction(Set<String> specialFields, Set<String> specialBills) {
        return (bill, key) -> {
            boolean fromProject = specialFields.contains(key) && specialBills.contains(bill.getDataEntityType().getName());
            return Values.plain(bill.get(fromProject ? "project." + key : key));
        };
    }

    /** The configuration that matches most group values; one with a differing group value is left out. */
    public static DynamicObject getCompConfig(DynamicObject bill, String compKey, List<String> groupKeys,
            BiFunction<DynamicObject, String, Object> function) {
        QFilter filter = new QFilter("bizobject", "=", bill.getDataEntityType().getName()).and("compkey", "=", compKey);
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject config : BusinessDataServiceHelper.load("pds_compconfig", "*", filter.toArray())) {
            int score = 0;
            for (String key : groupKeys) {
                Object wanted = config.get(key);
                if (Values.isBlank(wanted) || Values.equal(wanted, 0L)) {
                    continue;
                }
                score = Values.equal(wanted, function.apply(bill, key)) ? score + 1 : -100;
            }
            if (score > bestScore) {
                best = config;
                bestScore = score;
            }
        }
        return bestScore < 0 ? null : best;
    }

    /**
     * The fields (fieldid) of the component's configuration rows in the entry whose flag equals the value;
     * null when the bill has no configuration for the component.
     */
    public static List<String> getPros(DynamicObject bill, String compKey, String entryKey, String flag, boolean value) {
        DynamicObject config = getCompConfig(bill, compKey, getGroupKeys(), getFunction(getSpecialFields(), getSpecialBills()));
        if (config == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection(entryKey)) {
            if (row.getBoolean(flag) == value) {
                fields.add(row.getString("fieldid"));
            }
        }
        return fields;
    }

    /** The fields (fieldid) of the configuration's rows in the entry whose flag equals the value. */
    public static List<String> getProsByCompConfig(DynamicObject config, String entityKey, String entryKey, String flag, boolean value) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection(entryKey)) {
            if (row.getBoolean(flag) == value) {
                fields.add(row.getString("fieldid"));
            }
        }
        return fields;
    }
}
