// Stand-in for the sibling library: which schemes a bill may use. The filter key names the entity of
// the scheme filters: rows (scheme, optional fieldkey and value) in id order; a row offers its scheme
// when it names no field or the bill's field holds the value. Parameters (key = value) must hold on the
// scheme itself. The default is the first scheme offered, set when the field is empty.
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Values;

public class SchemeFilterUtils {

    public static void setSchemeF7Filter(BeforeF7SelectEvent evt, DynamicObject billObj, String filterKey, Map<String, Object> paramMap) {
        List<Object> ids = new ArrayList<>();
        schemes(billObj, filterKey, null).forEach(scheme -> ids.add(scheme.getPkValue()));
        QFilter filter = new QFilter("id", "in", ids);
        if (paramMap != null) {
            paramMap.forEach((key, value) -> filter.and(key, "=", value));
        }
        evt.getCustomQFilters().add(filter);
    }

    public static void setSchemeDefaultValue(IFormView view, DynamicObject billObj, String filterKey, String field, Map<String, Object> paramMap) {
        List<DynamicObject> schemes = schemes(billObj, filterKey, paramMap);
        if (!schemes.isEmpty() && view.getModel().getValue(field) == null) {
            view.getModel().setValue(field, schemes.get(0));
        }
    }

    private static List<DynamicObject> schemes(DynamicObject billObj, String filterKey, Map<String, Object> paramMap) {
        List<DynamicObject> schemes = new ArrayList<>();
        for (DynamicObject row : Query.objects(filterKey, null, "id")) {
            DynamicObject scheme = row.getDynamicObject("scheme");
            String field = row.getString("fieldkey");
            boolean offered = scheme != null && (field == null || billObj != null
                    && Objects.equals(String.valueOf(Values.plain(billObj.get(field))), row.getString("value")));
            if (offered && (paramMap == null || paramMap.entrySet().stream()
                    .allMatch(e -> Objects.equals(String.valueOf(e.getValue()), scheme.getString(e.getKey()))))) {
                schemes.add(scheme);
            }
        }
        return schemes;
    }
}
