// Stand-in for the platform: a business event raised by an operation on bills of one entity.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(String entityNumber, String operation, List<String> businesskeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = new ArrayList<>(businesskeys);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    /** The bill ids, as strings. */
    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
