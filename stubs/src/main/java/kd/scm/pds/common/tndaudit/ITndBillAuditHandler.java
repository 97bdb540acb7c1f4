// Stand-in for the sibling library: a handler the tender app runs when a tender bill is audited or
// unaudited; the handlers are registered under this interface's simple name.
package kd.scm.pds.common.tndaudit;

import java.io.Serializable;

public interface ITndBillAuditHandler extends Serializable {

    default void process(TndBillAuditContext context) {
    }
}
