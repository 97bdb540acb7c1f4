/*
 * Builds a PdsVieContext for a project from its bidding bill and that bill's last round.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价上下文：项目、竞价单、状态和最后一轮(没有时为第1轮)的轮次与竞价时长
 */
public class SrcVieInitContext {

    public PdsVieContext createVieContext(long projectId) {
        PdsVieContext context = new PdsVieContext();
        context.setProjectId(projectId);
        DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(projectId);
        context.setVieBillObj(vieBillObj);
        // The project must have a bidding bill, because its status is read directly from the
        // loaded object.
        context.setBidStatus(vieBillObj.getString("bidstatus"));
        DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj, null);
        context.setTurns(turnsObj == null ? "1" : turnsObj.getString("turns"));
        context.setVieturns(turnsObj == null ? "1" : turnsObj.getString("vieturns"));
        // Bid time is kept in seconds, so 15 minutes gives 900; with no round it is 0, and the
        // daemon's fallback end then equals the opening date.
        context.setBidtimes(turnsObj == null ? 0 : turnsObj.getInt("bidtime") * 60);
        return context;
    }
}
