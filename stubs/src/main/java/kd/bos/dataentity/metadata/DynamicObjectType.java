// Stand-in for the platform: the type of a data object; here only its entity name (no schema).
package kd.bos.dataentity.metadata;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity key, as the platform's callers expect. */
    @Override
    public String toString() {
        return name;
    }
}
