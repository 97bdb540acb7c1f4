/*
 * Polls a project's bidding bill every 100 ms until its current round runs out, then ends the bid,
 * saves the bill and ends that round's quote bills. The bill is fetched again on every pass, so
 * its status and end time are re-read each time. The loop stops early when the bill is missing or
 * already ended, when it is still not bidding after 50 polls, or when the thread is interrupted.
 */
package kd.scm.src.common.vie;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价倒计时：竞价中的竞价单到了当前轮次的结束时间(延长后的)即结束竞价，该轮次的报价单随之结束；
 * 竞价单一直未进入竞价中(约5秒)或已结束时不再等待
 */
public class SrcVieCDByTimeOutDaemon {

    private static final long POLL_MILLIS = 100L;

    /**
     * With 50 polls of 100 ms each, a bill that never reaches bidding is given about 5 seconds
     * before the daemon gives up.
     */
    private static final int MAX_WAIT_TO_START = 50;

    /**
     * The context is expected to come from SrcVieInitContext, which supplies the project, turns,
     * bid round and bid time in seconds.
     */
    public void process(PdsVieContext context) {
        int waitToStart = 0;
        while (true) {
            DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(context.getProjectId());
            if (null == vieBillObj || BidStatusEnum.ENDED.getVal().equals(vieBillObj.getString("bidstatus"))) {
                return;
            }
            if (BidStatusEnum.BIDDING.getVal().equals(vieBillObj.getString("bidstatus"))) {
                DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj, null);
                // Without a stored round end time, the end is the opening date plus the context's
                // bid time in seconds; for example, 15 minutes becomes 900 seconds.
                Date endDate = turnsObj == null || turnsObj.getDate("turnsenddate") == null
                        ? SrcDateUtils.addDateBySeconds(vieBillObj.getDate("opendate"), context.getBidtimes())
                        : turnsObj.getDate("turnsenddate");
                // Not before means the round also ends at the exact end instant, not only after
                // it.
                if (!TimeServiceHelper.now().before(endDate)) {
                    SrcVieFacade.endBid(vieBillObj, turnsObj);
                    // endBid only sets fields, so the bill is saved here before the quote bills
                    // are ended.
                    SaveServiceHelper.save(new DynamicObject[] {vieBillObj});
                    endQuoteBills(context);
                    return;
                }
            } else if (++waitToStart > MAX_WAIT_TO_START) {
                return;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before returning so the calling thread can still
                // see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Ends only the quote bills of the context's project, turns and bid round, loading just id and
     * bidstatus for the update.
     */
    private void endQuoteBills(PdsVieContext context) {
        QFilter qfilter = new QFilter("project", "=", context.getProjectId()).and("turns", "=", context.getTurns())
                .and("vieturns", "=", context.getVieturns());
        DynamicObject[] quoteBillObjs = BusinessDataServiceHelper.load("tnd_quotebill", "id,bidstatus", qfilter.toArray());
        for (DynamicObject quoteBillObj : quoteBillObjs) {
            quoteBillObj.set("bidstatus", BidStatusEnum.ENDED.getVal());
        }
        SaveServiceHelper.save(quoteBillObjs);
    }
}
