/*
 * Lets a supplier add a package on a supplier or invited-supplier change only when three
 * conditions hold: the project exists, it is managed by package (managetype "2"), and its
 * source-flow configuration has isautopublish on. The result starts as failed, and each failing
 * check returns it with its own localized message. Success is set only after all three pass.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * @description 供应商\邀请供应商变更补充标段服务校验接口
 */
public class SrcSupplierAddPackageValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        result.setSuccess(false);

        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不存在", "SrcSupplierAddPackageValidator_0",
                    "scm-src-common", new Object[0]));
            return result;
        }

        // 管理方式不是按标段，不允许供应商补充标段。
        String manageType = projectObj.getString("managetype");
        if (!"2".equals(manageType)) {
            result.setMessage(ResManager.loadKDString("该项目的管理方式不是按标段，不允许供应商补充标段。", "SrcSupplierAddPackageValidator_1",
                    "scm-src-common", new Object[0]));
            return result;
        }

        // 不是报名后即可投标的场景，不允许供应商补充标段。
        long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
        boolean isAutoPublish = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "isautopublish", false, SrmCommonUtil.getPkValue(projectObj)));
        if (!isAutoPublish) {
            result.setMessage(ResManager.loadKDString("该项目不是报名后即可投标，不允许供应商补充标段。", "SrcSupplierAddPackageValidator_2",
                    "scm-src-common", new Object[0]));
            return result;
        }

        result.setSuccess(true);
        return result;
    }
}
