// Stand-in for the platform's workflow: a bill is in approval while a stored wf_processinstance with its
// id as businesskey is not ended (ended = true).
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkflowServiceHelper {

    public static boolean inProcess(String businessKey) {
        QFilter filter = new QFilter("businesskey", "=", businessKey).and("ended", "!=", true);
        return QueryServiceHelper.exists("wf_processinstance", filter.toArray());
    }
}
