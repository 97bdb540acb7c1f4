// Stand-in for the purchase app's (scmc/pm) order service: gives back the bills it was given.
package kd.bos.stub.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PurOrderService {

    /** The real service fills in the purchase order defaults; this stand-in sets none. */
    public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
        return bills;
    }
}
