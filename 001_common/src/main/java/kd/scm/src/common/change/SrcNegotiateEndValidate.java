/*
 * Checks a negotiation termination change before it is accepted, returning at the first failed
 * check with success false and a message. The change bill must name a project. The termination
 * data must be present, either in the event params or, when there are no params, in the saved
 * component data. The negotiation bill it names must be set, audited and not yet opened for
 * quotes. Only when all of these pass is success set to true.
 */
package kd.scm.src.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 变更类型校验-议价单终止
 *
 */
public class SrcNegotiateEndValidate implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // Success starts false, so each early return reports failure with its message.
        result.setSuccess(false);
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        // 校验寻源项目不能为空
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不允许为空", "SrcNegotiateEndValidate_0", "scm-src-common"));
            return result;
        }

        // 获取变更数据
        DynamicObject chgDataObj = null;
        Map<String, Object> params = validateEvent.getParams();
        // With params present, only a DynamicObject stored under "src_negotiate_end" is used; the
        // saved component data is read only when params is null.
        if (null != params) {
            Object endChgObj = params.get("src_negotiate_end");
            if (null != endChgObj && endChgObj instanceof DynamicObject) {
                chgDataObj = (DynamicObject)endChgObj;
            }
        } else {
            chgDataObj = TemplateUtil.getCompData(bidChangeObj, "src_negotiate_end");
        }

        if (null == chgDataObj) {
            result.setMessage(ResManager.loadKDString("请确认已【保存】数据，如未保存数据，将无法提交成功", "SrcNegotiateEndValidate_1", "scm-src-common"));
            return result;
        }
        DynamicObject negotiateObj = chgDataObj.getDynamicObject("negotiate");
        // 校验议价单号不能为空
        if (null == negotiateObj) {
            result.setMessage(ResManager.loadKDString("议价单号不允许为空", "SrcNegotiateEndValidate_2", "scm-src-common"));
            return result;
        }
        // 校验，议价单是否为已审状态,非审核状态不让进行变更
        if (!BillStatusEnum.AUDIT.getVal().equals(negotiateObj.getString("billstatus"))) {
            result.setMessage(ResManager.loadKDString("该议价单未审核，请直接修改或删除即可，无需进行变更", "SrcNegotiateEndValidate_3", "scm-src-common"));
            return result;
        }

        // 校验，议价单是否开标
        if (negotiateObj.getBoolean("isquotebidopen")) {
            result.setMessage(ResManager.loadKDString("该议价单已开标，不允许进行变更", "SrcNegotiateEndValidate_4", "scm-src-common"));
            return result;
        }
        result.setSuccess(true);
        return result;
    }
}
