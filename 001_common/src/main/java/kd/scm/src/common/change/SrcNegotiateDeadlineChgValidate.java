/*
 * Checks a quote-deadline change on a negotiation bill before it is accepted. The checks run in
 * order and return at the first failure with success false and a message. The project must be set,
 * the change data present, and the negotiation bill set, audited and not yet opened. The new
 * deadline must be present and not earlier than server time. Change data comes from the event
 * params when they exist, otherwise from the saved component data. A final lock probe reports when
 * the project's automatic bid opening is running.
 */
package kd.scm.src.common.change;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 * 变更类型校验-报价截止时间变更
 *
 */
public class SrcNegotiateDeadlineChgValidate implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // Success stays false unless the method reaches its last step, after every check has
        // passed.
        result.setSuccess(false);
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        // 校验寻源项目不能为空
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不允许为空", "SrcNegotiateDeadlineChgValidate_0", "scm-src-common"));
            return result;
        }

        // 获取变更数据
        DynamicObject chgDataObj = null;
        Map<String, Object> params = validateEvent.getParams();
        // When params exist but lack a DynamicObject under this key, chgDataObj stays null and the
        // check below fails; the saved component data is read only when params is null.
        if (null != params) {
            Object timdChgObj = params.get("src_negotiate_timechg");
            if (null != timdChgObj && timdChgObj instanceof DynamicObject) {
                chgDataObj = (DynamicObject)timdChgObj;
            }
        } else {
            chgDataObj = TemplateUtil.getCompData(bidChangeObj, "src_negotiate_timechg");
        }

        if (null == chgDataObj) {
            result.setMessage(ResManager.loadKDString("请确认已【保存】数据，如未保存数据，将无法提交成功", "SrcNegotiateDeadlineChgValidate_1", "scm-src-common"));
            return result;
        }
        DynamicObject negotiateObj = chgDataObj.getDynamicObject("negotiate");
        // 校验议价单号不能为空
        if (null == negotiateObj) {
            result.setMessage(ResManager.loadKDString("议价单号不允许为空", "SrcNegotiateDeadlineChgValidate_2", "scm-src-common"));
            return result;
        }
        // 校验，议价单是否为已审状态,非审核状态不让进行变更
        if (!BillStatusEnum.AUDIT.getVal().equals(negotiateObj.getString("billstatus"))) {
            result.setMessage(ResManager.loadKDString("该议价单未审核，请直接修改或删除即可，无需进行变更", "SrcNegotiateDeadlineChgValidate_3", "scm-src-common"));
            return result;
        }

        // 校验，议价单是否开标
        if (negotiateObj.getBoolean("isquotebidopen")) {
            result.setMessage(ResManager.loadKDString("该议价单已开标，不允许进行变更", "SrcNegotiateDeadlineChgValidate_4", "scm-src-common"));
            return result;
        }

        Date newDeadline = chgDataObj.getDate("deadline");
        // Server time from TimeServiceHelper is the reference for the check below.
        Date currentTime = TimeServiceHelper.now();

        if (newDeadline == null) {
            result.setMessage(ResManager.loadKDString("报价截止时间(变更后)不允许为空", "SrcNegotiateDeadlineChgValidate_5", "scm-src-common"));
            return result;
        }

        // before() is strict, so a deadline equal to the current time passes, while one a second
        // earlier fails.
        if (newDeadline.before(currentTime)) {
            result.setMessage(ResManager.loadKDString("报价截止时间(变更后)不允许早于当前时间", "SrcNegotiateDeadlineChgValidate_6", "scm-src-common"));
            return result;
        }

        // 判断项目是否锁定，如果已锁定，则消息提醒正在执行自动开标任务，不允许变更
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectObj.getLong("id"));
        // The lock is taken only to test whether the automatic opening task holds it. It is
        // released on both paths, so validation leaves the project unlocked.
        if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
            result.setMessage(ResManager.loadKDString("当前项目自动开标任务正在执行，不允许变更。", "SrcNegotiateDeadlineChgValidate_7", "scm-src-common"));
            SrcProjectLockUtil.unLockProject(lockKey);
            return result;
        }
        SrcProjectLockUtil.unLockProject(lockKey);
        result.setSuccess(true);
        return result;
    }
}
