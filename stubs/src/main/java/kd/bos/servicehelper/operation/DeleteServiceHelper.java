// Stand-in for the platform: deletes the objects that pass the filters from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        for (DynamicObject obj : Query.objects(entityName, filters, null)) {
            Store.delete(entityName, obj.getPkValue());
        }
    }
}
