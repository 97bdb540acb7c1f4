// Stand-in for the platform: the objects of a conversion, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byEntity = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byEntity.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }

    /** The objects become the set's objects of that type, in place of those it held. */
    public void Parse(DynamicObject[] objs, MainEntityType type) {
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject obj : objs) {
            entities.add(new ExtendedDataEntity(obj));
        }
        byEntity.put(type.getName(), entities);
    }
}
