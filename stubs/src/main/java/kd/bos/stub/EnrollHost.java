// Stand-in for the sibling library's enrolment service: a supplier's enrolment bill (tnd_apply: project,
// supplier, enrollpackage, enrollbidattach) goes through the handlers registered under IPdsEnrollHandler,
// all of them in order on one context (each looks at isSucced itself, so recovery runs after a failure).
package kd.bos.stub;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;

public final class EnrollHost {

    public static final String EXTENSION_POINT = "IPdsEnrollHandler";
    public static final String ENROLL_BILL = "tnd_apply";

    private EnrollHost() {
    }

    public static PdsEnrollContext enroll(Object billId) {
        return enroll(billId, Plugins.instances(EXTENSION_POINT, IPdsEnrollHandler.class));
    }

    /** Runs the given handlers instead of the registered ones. */
    public static PdsEnrollContext enroll(Object billId, List<IPdsEnrollHandler> handlers) {
        DynamicObject billObj = Store.find(ENROLL_BILL, billId);
        if (billObj == null) {
            throw new IllegalArgumentException("no " + ENROLL_BILL + " with id " + billId);
        }
        PdsEnrollContext context = new PdsEnrollContext();
        context.setBillObj(billObj);
        for (IPdsEnrollHandler handler : handlers) {
            handler.process(context);
        }
        return context;
    }
}
