/*
 * Blocks un-audit of a fee bill once suppliers have quoted or tendered. Quotes are checked first
 * through SrcQuoteUtil, then tenders through SrcTenderUtil. The first check that hits sets its own
 * message, fails the context and returns.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 
 * description:收费单反审核，检验供应商已报价以及供应商已投标
 * 
 */
public class SrcPayManageUnAuditValidator implements ISrcValidator {

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        // 反审核时，校验所属业务单据是否存在供应商报价，存在报价不能反审核
        if (SrcQuoteUtil.isSupplierQuoted(billObj)) {
            validatorData.setMessage(ResManager.loadKDString("已存在供应商报价，不允许反审核收费单。",
                    "SrcPayManageUnAuditValidator_0", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
            return;
        }
        // 反审核时，校验所属业务单据是否存在供应商投标，存在投标不能反审核
        if (SrcTenderUtil.isSupplierTendered(billObj)) {
            validatorData.setMessage(ResManager.loadKDString("已存在供应商投标，不允许反审核收费单。",
                    "SrcPayManageUnAuditValidator_1", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
            return;
        }
        // This line is reached only when neither check hits, and it sets success explicitly.
        validatorData.setSucced(true);
    }
}
