// Stand-in for the sibling library: a handler of a question or reply form.
package kd.scm.pds.common.question;

import java.io.Serializable;

public interface IPdsQuestionHandler extends Serializable {

    void process(PdsQuestionContext context);
}
