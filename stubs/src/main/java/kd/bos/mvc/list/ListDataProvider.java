// Stand-in for the platform: reads a page of a list's rows: the stored objects of the list's entity that its
// filters select, by id.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class ListDataProvider {

    private String entityName;
    private QFilter[] filters = new QFilter[0];

    /** Stand-in internals: what the list host hands on (the entity and the list's filters). */
    public void setQuery(String entityName, QFilter[] filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Query.objects(entityName, filters, "id").stream().skip(start).limit(limit).forEach(rows::add);
        return rows;
    }
}
