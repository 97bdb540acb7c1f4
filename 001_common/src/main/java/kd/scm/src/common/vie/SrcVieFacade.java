/*
 * Changes bidding state on the bidding bill, its rounds and the quote bills. setCompeteBillStatus
 * and setQuoteBillStatus only set fields and add the objects to lists the caller passes in,
 * leaving the saving to the caller. vieHandle loads the project's bidding bill and its last round,
 * then either extends the round or ends the bid, and saves. endBid sets the end fields without
 * saving and is also called by the countdown daemon, which saves afterwards.
 */
package kd.scm.src.common.vie;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价公共服务：竞价单(src_competebill，与项目同id)按轮次(turnsentry)竞价，供应商的报价单(tnd_quotebill)随竞价状态
 */
public class SrcVieFacade {

    /**
     * 启动竞价：竞价单为竞价中，开始时间取启动时间；当前轮次的开始时间为该时间，结束时间加上竞价时长(bidtime，分钟)
     */
    public static void setCompeteBillStatus(DynamicObject billObj, DynamicObject competeBillObj, DynamicObject turnsObj,
            List<DynamicObject> competeBillObjs) {
        Date openDate = billObj.getDate("opendate");
        competeBillObj.set("bidstatus", BidStatusEnum.BIDDING.getVal());
        competeBillObj.set("opendate", openDate);
        if (null != turnsObj) {
            turnsObj.set("turnsopendate", openDate);
            // bidtime is in minutes: an opening at 10:00 with bidtime 15 gives a round end of
            // 10:15, adding 15 × 60 = 900 seconds.
            turnsObj.set("turnsenddate", SrcDateUtils.addDateBySeconds(openDate, turnsObj.getInt("bidtime") * 60));
        }
        // The bill is added even when there is no round, so the caller always gets it back for
        // saving.
        competeBillObjs.add(competeBillObj);
    }

    /**
     * 项目该轮次的报价单为竞价中
     */
    public static void setQuoteBillStatus(long projectId, Object turns, Object vieturns, List<DynamicObject> quoteBillObjs) {
        QFilter qfilter = new QFilter("project", "=", projectId).and("turns", "=", turns).and("vieturns", "=", vieturns);
        // Only quote bills that match the project, turns and bid round are changed; they are
        // collected here and not saved.
        for (DynamicObject quoteBillObj : BusinessDataServiceHelper.load("tnd_quotebill", "id,bidstatus", qfilter.toArray())) {
            quoteBillObj.set("bidstatus", BidStatusEnum.BIDDING.getVal());
            quoteBillObjs.add(quoteBillObj);
        }
    }

    /**
     * 竞价异常处理：处理结果为延长(F)时当前轮次延长 delayTimes 分钟、继续竞价，否则结束竞价；记录处理意见
     */
    public static void vieHandle(PdsVieContext context) {
        DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(context.getProjectId());
        DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj, null);
        vieBillObj.set("opinion", context.getOpinion());
        if ("F".equals(context.getHandleType())) {
            vieBillObj.set("bidstatus", BidStatusEnum.BIDDING.getVal());
            if (null != turnsObj) {
                // The extension counts from the stored end time, or from now if none is stored; an
                // end of 10:15 with delayTimes 5 becomes 10:20.
                Date endDate = turnsObj.getDate("turnsenddate") == null ? TimeServiceHelper.now() : turnsObj.getDate("turnsenddate");
                turnsObj.set("turnsenddate", SrcDateUtils.addDateBySeconds(endDate, context.getDelayTimes() * 60));
            }
            context.setMessage(String.format(ResManager.loadKDString("竞价已延长%s分钟。", "SrcVieFacade_0", "scm-src-common", new Object[0]),
                    context.getDelayTimes()));
        } else {
            endBid(vieBillObj, turnsObj);
            // This branch ends every bidding quote bill of the project, whatever its round,
            // whereas the daemon also filters by turns and bid round.
            QFilter quoteFilter = new QFilter("project", "=", context.getProjectId()).and("bidstatus", "=", BidStatusEnum.BIDDING.getVal());
            DynamicObject[] quoteBillObjs = BusinessDataServiceHelper.load("tnd_quotebill", "id,bidstatus", quoteFilter.toArray());
            for (DynamicObject quoteBillObj : quoteBillObjs) {
                quoteBillObj.set("bidstatus", BidStatusEnum.ENDED.getVal());
            }
            SaveServiceHelper.save(quoteBillObjs);
            context.setMessage(ResManager.loadKDString("竞价已结束。", "SrcVieFacade_1", "scm-src-common", new Object[0]));
        }
        // The bidding bill is saved last in both branches; when the bid ends, the quote bills are
        // saved before it.
        SaveServiceHelper.save(new DynamicObject[] {vieBillObj});
    }

    /**
     * 结束竞价：竞价单为已结束，当前轮次的结束时间为此刻(未保存)
     */
    public static void endBid(DynamicObject vieBillObj, DynamicObject turnsObj) {
        vieBillObj.set("bidstatus", BidStatusEnum.ENDED.getVal());
        if (null != turnsObj) {
            turnsObj.set("turnsenddate", TimeServiceHelper.now());
        }
    }
}
