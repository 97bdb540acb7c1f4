/*
 * Rejects a bid-opening configuration in which nothing would need expert scoring. That is the case
 * when the technical, business-composite and composite ratios are all zero (null counts as zero)
 * and the flag for experts scoring business is off. The message tells the user to use the
 * inquiry/quotation process instead. ratio_biz is never read, so a positive business ratio on its
 * own does not prevent the error.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 *   非技术参与评审，直接开商务标校验
 */
public class SrcBidOpenCfgOnlyBizRatioValidator  implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        BigDecimal ratio_tec = billObj.getBigDecimal("ratio_tec") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_tec");
        BigDecimal ratio_oth = billObj.getBigDecimal("ratio_oth") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_oth");
        BigDecimal ratio_syn = billObj.getBigDecimal("ratio_syn") == null
                ? BigDecimal.ZERO
                : billObj.getBigDecimal("ratio_syn");
        boolean isBizScore = billObj.getBoolean("isbizscore");
        StringBuilder message = new StringBuilder();
        // compareTo is used so that scaled values such as 0.00 count as zero. Example: tec 0, oth
        // 0.00, syn 0 with isbizscore false fails.
        if (ratio_tec.compareTo(BigDecimal.ZERO) == 0 && ratio_oth.compareTo(BigDecimal.ZERO) == 0 && ratio_syn.compareTo(BigDecimal.ZERO) == 0 && !isBizScore) {
            message.append(ResManager.loadKDString("如果技术占比、商务综合占比、综合评标占比均为0，且不需要专家评商务分(评委通过评标助手评商务分没有勾选)，则不需要评标，请使用询报价流程。",
                "SrcBidOpenCfgOnlyBizRatioValidator_1", "scm-src-opplugin", new Object[0])).append("\n");
        }
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
