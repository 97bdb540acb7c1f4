// Stand-in for the platform's metadata: an entity's type, its display name read from the stored
// bos_entityobject whose number is the entity key (the key itself when there is none).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", "name",
                new QFilter("number", "=", entityName).toArray());
        return new MainEntityType(entityName, entity == null ? entityName : entity.getString("name"));
    }
}
