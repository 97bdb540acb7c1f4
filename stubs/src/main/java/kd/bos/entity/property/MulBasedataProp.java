// Stand-in for the platform: a multi-select base data field (its value is rows holding fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBasedataProp implements IDataEntityProperty {

    private final String name;

    public MulBasedataProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
