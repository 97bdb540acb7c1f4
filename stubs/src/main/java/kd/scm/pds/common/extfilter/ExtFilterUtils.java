// Stand-in for the sibling library: extension filters configured for a bill list
// (rows of the filter entity: entitykey, fieldkey, compare, value), joined with and; none gives null.
package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtFilterUtils {

    public static QFilter getExtQFilters(String filterEntity, String entityKey, IFormView view, Object extObj) {
        QFilter result = null;
        for (DynamicObject row : QueryServiceHelper.query(filterEntity, "fieldkey,compare,value",
                new QFilter("entitykey", "=", entityKey).toArray(), "id")) {
            QFilter filter = new QFilter(row.getString("fieldkey"), row.getString("compare"), row.get("value"));
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
}
