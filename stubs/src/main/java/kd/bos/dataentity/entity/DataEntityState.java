// Stand-in for the platform: the change-tracking state of a data object (here only whether removed entry
// items are tracked).
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean removedItems;

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
