// Stand-in for the platform: the type of a sub-entry row (a row of an entry that sits in an entry row).
package kd.bos.entity;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class SubEntryType extends DynamicObjectType {

    public SubEntryType(String name) {
        super(name);
    }
}
