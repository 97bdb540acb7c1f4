// Stand-in for the sibling library: a scheduled task the platform's scheduler runs (the example's task command).
package kd.scm.pds.common.task;

import java.io.Serializable;

public interface IPdsAutoTaskExecutor extends Serializable {

    void execute(PdsAutoTaskContext taskContext);
}
