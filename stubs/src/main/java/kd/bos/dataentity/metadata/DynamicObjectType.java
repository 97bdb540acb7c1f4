// Stand-in for the platform: the type of a data object; here only its entity name (no schema).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** An entry's type is its own object type here. */
    public DynamicObjectType getDynamicObjectType() {
        return this;
    }

    /** The properties that the stored data of this entity (or entry) holds: no schema. */
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(kd.bos.stub.Store.properties(name));
    }

    /** The entity key, as the platform's callers expect. */
    @Override
    public String toString() {
        return name;
    }
}
