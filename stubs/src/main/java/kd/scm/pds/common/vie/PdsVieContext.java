// Stand-in for the sibling library: what a step of a competitive bid works on (project, bid bill, round,
// status, the handling a person chose) and the message it hands back.
package kd.scm.pds.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PdsVieContext {

    private IFormView view;
    private long projectId;
    private DynamicObject vieBillObj;
    private String bidStatus;
    private String turns;
    private String vieturns;
    private int bidtimes;
    private String handleType;
    private String opinion;
    private int delayTimes;
    private String message;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getVieBillObj() {
        return vieBillObj;
    }

    public void setVieBillObj(DynamicObject vieBillObj) {
        this.vieBillObj = vieBillObj;
    }

    public void setBidStatus(String bidStatus) {
        this.bidStatus = bidStatus;
    }

    public String getTurns() {
        return turns;
    }

    public void setTurns(String turns) {
        this.turns = turns;
    }

    public String getVieturns() {
        return vieturns;
    }

    public void setVieturns(String vieturns) {
        this.vieturns = vieturns;
    }

    /** The round's bidding time in seconds. */
    public int getBidtimes() {
        return bidtimes;
    }

    public void setBidtimes(int bidtimes) {
        this.bidtimes = bidtimes;
    }

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    /** Minutes the round is extended by. */
    public int getDelayTimes() {
        return delayTimes;
    }

    public void setDelayTimes(int delayTimes) {
        this.delayTimes = delayTimes;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
