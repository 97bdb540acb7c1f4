// Stand-in for the sibling library: what the expert selection works on (the project).
package kd.scm.pds.common.expertfilter.selecttool;

public class ExpertContext {

    private long projectId;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
