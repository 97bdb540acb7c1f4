// Stand-in for the sibling library's change framework: what a handle service gets, the change bill and
// the parameters (each component's data under its entity key, "opkey", and what the caller adds).
package kd.scm.pds.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HandleEvent {

    private final DynamicObject obj;
    private final Map<String, Object> params;

    public HandleEvent(DynamicObject obj, Map<String, Object> params) {
        this.obj = obj;
        this.params = params;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
