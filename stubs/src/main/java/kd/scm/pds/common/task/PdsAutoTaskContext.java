// Stand-in for the sibling library: what the scheduler hands a scheduled task (the tasks here read nothing from it).
package kd.scm.pds.common.task;

public class PdsAutoTaskContext {
}
