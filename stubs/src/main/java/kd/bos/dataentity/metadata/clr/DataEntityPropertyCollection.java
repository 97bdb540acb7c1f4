// Stand-in for the platform: the properties of an entity, from the values its stored data holds (a field
// holding rows is a multi-select, MulBasedataProp).
package kd.bos.dataentity.metadata.clr;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;

public class DataEntityPropertyCollection {

    private final Map<String, Object> values;

    public DataEntityPropertyCollection(Map<String, Object> values) {
        this.values = values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The property of that name, or null. */
    public IDataEntityProperty get(String name) {
        if (!values.containsKey(name)) {
            return null;
        }
        if (values.get(name) instanceof DynamicObjectCollection) {
            return new MulBasedataProp(name);
        }
        return new IDataEntityProperty() {
            public String getName() {
                return name;
            }

            public LocaleString getDisplayName() {
                return new LocaleString(name);
            }
        };
    }
}
