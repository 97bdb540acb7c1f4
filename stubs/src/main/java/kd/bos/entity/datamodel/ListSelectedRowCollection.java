// Stand-in for the platform: the rows selected in a list, by primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {

    private final Object[] primaryKeyValues;

    public ListSelectedRowCollection(Object[] primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.clone();
    }
}
