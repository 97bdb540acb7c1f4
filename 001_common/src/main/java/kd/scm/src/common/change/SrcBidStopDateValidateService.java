/*
 * Allows a bid change only while the project's bid stop date has not passed, compared against the
 * current time from TimeServiceHelper. The result starts as a failure, so every path that does not
 * set success explicitly rejects the change. A missing project fails with a "project not found"
 * message.
 */
package kd.scm.src.common.change;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

public class SrcBidStopDateValidateService implements IDataValidateService {

    /**
     * This formatter is used only to render the deadline in the rejection message as
     * year-month-day hour:minute:second.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        result.setSuccess(false);
        DynamicObject bidChangeObj = validateEvent.getObj();

        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if (null == projectObj) {
            // 寻源项目不存在
            result.setMessage(ResManager.loadKDString("寻源项目不存在", "SrcBidStopDateValidateService_0", "scm-src-common"));
            return result;
        }
        Date stopbiddate = projectObj.getDate("stopbiddate");
        // A project without a stop date has no deadline, so the change is allowed.
        if (stopbiddate == null) {
            result.setSuccess(true);
            return result;
        }
        // The comparison is strict: a stop date equal to the current time still allows the change,
        // and only a date strictly earlier than now rejects it.
        if (stopbiddate.before(TimeServiceHelper.now())) {
            // 投标截止时间 %1$s 已过，不允许进行变更
            String msg = ResManager.loadKDString("投标截止时间(%1$s)已过，不允许进行变更。",
                "SrcBidStopDateValidateService_1", "scm-src-common");
            result.setMessage(String.format(msg, sdf.format(stopbiddate)));
            return result;
        }
        result.setSuccess(true);
        return result;
    }

}
