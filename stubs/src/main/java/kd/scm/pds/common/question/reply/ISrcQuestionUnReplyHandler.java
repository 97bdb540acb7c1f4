// Stand-in for the sibling library: a handler run when a reply is withdrawn.
package kd.scm.pds.common.question.reply;

import java.io.Serializable;

import kd.scm.pds.common.question.PdsQuestionContext;

public interface ISrcQuestionUnReplyHandler extends Serializable {

    void process(PdsQuestionContext context);
}
