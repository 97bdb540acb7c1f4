// Stand-in for the sibling library: extension filters configured for a bill list
// (rows of the filter entity: entitykey, fieldkey, compare, value), joined with and; none gives null;
// a bill's business node (pds_biznode with that bizobject); a multi-select field holding a value; field = value.
// The match fields of a form are the field keys of its rows, comma separated. A property's type is that
// of the value stored objects of the entity hold (basedata, mulbasedata, boolean, date, decimal, text).
package kd.scm.pds.common.extfilter;

import java.util.Date;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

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

    public static String getMatchFields(IFormView view, String filterEntity) {
        StringJoiner fields = new StringJoiner(",");
        for (DynamicObject row : QueryServiceHelper.query(filterEntity, "fieldkey",
                new QFilter("entitykey", "=", view.getEntityId()).toArray(), "id")) {
            fields.add(row.getString("fieldkey"));
        }
        return fields.toString();
    }

    /** The row's type field gets the type of the entity's property. */
    public static void setPropertyType(IFormView view, String entityName, Object property, String typeField, int index) {
        Object value = property == null ? null : Store.properties(entityName).get(String.valueOf(property));
        String type = value instanceof DynamicObject ? "basedata" : value instanceof DynamicObjectCollection ? "mulbasedata"
                : value instanceof Boolean ? "boolean" : value instanceof Date ? "date" : value instanceof Number ? "decimal"
                : value == null ? null : "text";
        view.getModel().setValue(typeField, type, index);
    }

    /** The filter field = value. */
    public static QFilter getStringFilter(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    /** The id of the business node (pds_biznode) whose bill is the entity, or 0. */
    public static long getBizNodeId(String entityName) {
        DynamicObject node = QueryServiceHelper.queryOne("pds_biznode", "id", new QFilter("bizobject", "=", entityName).toArray());
        return node == null ? 0L : node.getLong("id");
    }

    /** Rows whose multi-select field holds the base data id. */
    public static QFilter getMultiBaseDataFilter(String key, long id) {
        return new QFilter(key + ".fbasedataid.id", "=", id);
    }
}
