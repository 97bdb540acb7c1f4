// Stand-in for the platform: the type of a bill or base data object (not of its entry rows).
package kd.bos.entity;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
