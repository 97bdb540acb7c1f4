// Stand-in for the sibling library: a handler that shapes an early-warning message for one object.
package kd.scm.pds.common.warn;

import java.io.Serializable;

public interface IPdsEarlyWarnHandler extends Serializable {

    void process(PdsEarlyWarnContext context);
}
