/*
 * Applies a confirmed time change to a sourcing project and the bills that depend on it. handle
 * reads the new dates from the change bill's src_timechg comparison data and writes the non-null
 * ones to the project. When those dates are set, it then moves the competitive bill's open dates
 * and the tender and quote bills' deadlines. Finally it logs the success message through
 * SrcBidChangeUtil. Each group of bills is saved separately, in that order.
 */
package kd.scm.src.common.change;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 寻源项目时间变更处理：将变更后的日期回写到项目及相关单据，并记录变更日志
 */
public class SrcBidDateHandleService implements IDataHandleService {
    
    private static final long serialVersionUID = 5590641861813903534L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {

        String message = ResManager.loadKDString("寻源项目时间变更失败", "SrcBidDateHandleService_3", "scm-src-common");
        HandleResult result = new HandleResult();

        DynamicObject bidChangeObj = handleEvent.getObj();
        DynamicObject project = bidChangeObj.getDynamicObject("project");
        // Only the id and the date fields are loaded, which is all this handler reads or writes on
        // the project.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle("src_projectf7",
        		"id,stopbiddate,opendate,replydate,planopendate",new QFilter[]{new QFilter("id", "=", project.getPkValue())});

        // 获取要变更的日期数据并回写到项目
        DynamicObject compDataObj = TemplateUtil.getCompData(bidChangeObj, "src_timechg");
        // A null new date leaves the matching project field unchanged, so a change can move only
        // some of the dates.
        Date newreplydate = compDataObj.getDate("newreplydate");
        if (null != newreplydate) {
            projectObj.set("replydate", newreplydate);
        }
        Date newstopbiddate = compDataObj.getDate("newstopbiddate");
        if (null != newstopbiddate) {
            projectObj.set("stopbiddate", newstopbiddate);
        }
        Date newopendate = compDataObj.getDate("newopendate");
        if (null != newopendate) {
            projectObj.set("opendate", newopendate);
        }
        SaveServiceHelper.save(new DynamicObject[]{projectObj});

        // 修改竞争性谈判单
        Date newplanopendate = compDataObj.getDate("newplanopendate");

        if (null != newplanopendate) {
            // The competitive bill is loaded with the project's primary key as its own, and both
            // planopendate and opendate get the new value.
            DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(projectObj.getPkValue(),
                    "src_competebill");
            vieBillObj.set("planopendate", newplanopendate);
            vieBillObj.set("opendate", newplanopendate);
            // When the competitive bill has a last round, that round's turnsopendate gets the same
            // date.
            DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj, null);
            if (Objects.nonNull(turnsObj)) {
                turnsObj.set("turnsopendate", newplanopendate);
            }
            SaveServiceHelper.save(new DynamicObject[]{vieBillObj});
        }

        // 同步更新投标单和报价单的截止时间
        if (null != newstopbiddate) {
            // Every tender bill and quote bill of the project is loaded with only its deadline
            // field, and each is set to the new stop-bid date.
            QFilter qFilter = new QFilter("project.id", "=", projectObj.getPkValue());
            DynamicObject[] tenderObjs = BusinessDataServiceHelper.load("tnd_tenderbill", "deadline",
                    new QFilter[]{qFilter});
            for (DynamicObject tenderObj : tenderObjs) {
                tenderObj.set("deadline", newstopbiddate);
            }
            SaveServiceHelper.save(tenderObjs);
            DynamicObject[] quoteObjs = BusinessDataServiceHelper.load("tnd_quotebill", "deadline",
                    new QFilter[]{qFilter});
            for (DynamicObject quoteObj : quoteObjs) {
                quoteObj.set("deadline", newstopbiddate);
            }
            SaveServiceHelper.save(quoteObjs);
        }
        result.setSuccess(true);
        message = ResManager.loadKDString("寻源项目时间变更成功", "SrcBidDateHandleService_2", "scm-src-common");
        result.setMessage(message);
        // The log is written only after every save above has returned.
        handleLog(handleEvent, message);
        return result;
    }

    /**
     * 记录变更日志信息
     */
    public void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }
}
