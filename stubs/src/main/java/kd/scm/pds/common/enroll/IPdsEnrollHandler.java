// Stand-in for the sibling library: one step of a supplier's enrolment for a project; the steps
// registered under the extension point IPdsEnrollHandler run in order on one PdsEnrollContext.
package kd.scm.pds.common.enroll;

import java.io.Serializable;

public interface IPdsEnrollHandler extends Serializable {

    void process(PdsEnrollContext context);
}
