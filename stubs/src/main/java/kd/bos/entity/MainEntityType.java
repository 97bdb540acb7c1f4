// Stand-in for the platform: the type of a bill or base data object (not of its entry rows).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String displayName;

    public MainEntityType(String name) {
        this(name, name);
    }

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }
}
