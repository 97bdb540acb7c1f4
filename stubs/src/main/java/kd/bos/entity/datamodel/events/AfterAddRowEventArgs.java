// Stand-in for the platform: rows were added to an entry (the hook's parameter).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {

    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(RowDataEntity... rowDataEntities) {
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
