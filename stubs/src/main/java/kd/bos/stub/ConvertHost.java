// Stand-in for the platform's conversion (push): builds target objects from a stored source bill (a copy
// of its fields, entry rows included, without ids), hands them to the plug-in's afterConvert and returns
// the targets the set then holds. The targets are not saved.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public final class ConvertHost {

    private ConvertHost() {
    }

    public static List<DynamicObject> push(AbstractConvertPlugIn plugin, String sourceEntity, String targetEntity, Object sourceId) {
        DynamicObject source = Store.find(sourceEntity, sourceId);
        if (source == null) {
            throw new IllegalArgumentException("no " + sourceEntity + " with id " + sourceId);
        }
        MainEntityType targetType = new MainEntityType(targetEntity);
        DynamicObject target = new DynamicObject(targetType);
        copy(source, target);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(new DynamicObject[] {target}, targetType);
        plugin.setTgtMainType(targetType);
        plugin.afterConvert(new AfterConvertEventArgs(set));
        List<DynamicObject> targets = new ArrayList<>();
        for (ExtendedDataEntity entity : set.FindByEntityKey(targetEntity)) {
            targets.add(entity.getDataEntity());
        }
        return targets;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        from.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else if (!"id".equals(key)) {
                to.set(key, value);
            }
        });
    }
}
