/*
 * Applies a quote-deadline change to a negotiation bill. handle reads the change's
 * "src_negotiate_timechg" component data and loads the chosen negotiation bill. updateDeadline
 * writes the new deadline to the project's stopbiddate, to the negotiation bill and to each of its
 * quote bills, and saves all of them in one transaction. The success message is then logged
 * against the change bill. A failed save rolls back and is thrown as a KDBizException, so handle
 * returns only after every save succeeds.
 */
package kd.scm.src.common.change;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcNegotiateChangeUtils;

/**
 * 议价单报价截止时间的变更服务
 *
 */
public class SrcNegotiateDeadlineChgService implements IDataHandleService {

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        String message = ResManager.loadKDString("报价截止时间变更失败", "SrcNegotiateDeadlineChgService_0", "scm-src-common");
        HandleResult result = new HandleResult();
        // Success is set to true only after updateDeadline returns; an exception from it
        // propagates before that.
        result.setSuccess(false);
        DynamicObject bidChangeObj = handleEvent.getObj();
        DynamicObject compDataObj = TemplateUtil.getCompData(bidChangeObj, "src_negotiate_timechg");
        Date deadline = compDataObj.getDate("deadline");
        long negotiateId = SrmCommonUtil.getPkValue(compDataObj.getDynamicObject("negotiate"));
        DynamicObject negotiateObj = BusinessDataServiceHelper.loadSingle(negotiateId, "src_negotiatebill");
        this.updateDeadline(negotiateObj, deadline);
        result.setSuccess(true);
        message = ResManager.loadKDString("报价截止时间变更成功", "SrcNegotiateDeadlineChgService_1", "scm-src-common");
        result.setMessage(message);
        this.handleLog(handleEvent, message);
        return result;
    }

    private void updateDeadline(DynamicObject negotiateObj, Date deadline) {
        long projectId = negotiateObj.getLong("project.id");
        // The project is loaded through src_projectf7 with only stopbiddate selected, the one
        // field changed here.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle("src_projectf7", "stopbiddate",
            new QFilter[] {new QFilter("id", "=", projectId)});
        projectObj.set("stopbiddate", deadline);
        negotiateObj.set("deadline", deadline);
        // The quote bills come from the negotiation bill, and each one takes the same new
        // deadline.
        DynamicObject[] quotebillObjs = SrcNegotiateChangeUtils.getQuotebillObjs(negotiateObj);
        for (DynamicObject quotebillObj : quotebillObjs) {
            quotebillObj.set("deadline", deadline);
        }
        // Runs inside a required transaction. A failure in any of the three saves marks it for
        // rollback, so none of the deadline updates commit, and the stack trace is wrapped in a
        // KDBizException.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {projectObj});
                SaveServiceHelper.save(new DynamicObject[] {negotiateObj});
                SaveServiceHelper.save(quotebillObjs);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 记录操作日志
     *
     * @param handleEvent
     * @param message
     */
    public void handleLog(HandleEvent handleEvent, String message) {
        // The log entry is written against the change bill, not the negotiation bill.
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }
}
