// Stand-in for the platform: the rows of an entry (or any list of objects).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String rowEntity;

    public DynamicObjectCollection() {
        this("row");
    }

    public DynamicObjectCollection(String rowEntity) {
        this.rowEntity = rowEntity;
    }

    /** Stand-in internals: the entity name of the rows. */
    public String getRowEntity() {
        return rowEntity;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(rowEntity));
        add(row);
        return row;
    }
}
