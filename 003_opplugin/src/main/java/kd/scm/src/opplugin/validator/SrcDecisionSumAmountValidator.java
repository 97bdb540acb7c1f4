/*
 * Fails the decision bill when its sumtaxamount and sumamount are both zero, but only if the
 * project still has at least one src_purlistf7 line that is neither discarded nor a gift. The
 * in-memory comparison of the two totals runs first, so the database lookup happens only when both
 * totals are zero.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 定标立项验证：未税总价和含税总价不能都为0
 * 1、单据内未删除、未赠送的寻源清单存在数据
 * 2、单据内“未税总价”和“含税总价”字段值都为0
 */

public class SrcDecisionSumAmountValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        verifyAmountNotEmpty(context);
    }

    /**
     * 验证未税总价和含税总价不能都为0
     * 1、单据内未删除、未赠送的寻源清单存在数据
     * 2、单据内“未税总价”和“含税总价”字段值都为0
     * @param context
     */
    protected void verifyAmountNotEmpty(SrcValidatorData context) {
        // 2、未税总价和含税总价是否为0
        BigDecimal sumTaxAmount = context.getBillObj().getBigDecimal("sumtaxamount");
        BigDecimal sumAmount = context.getBillObj().getBigDecimal("sumamount");
        // compareTo is used rather than equals so that zeros of any scale, such as 0.00, are
        // treated as zero.
        if (sumTaxAmount.compareTo(BigDecimal.ZERO) == 0 &&
                sumAmount.compareTo(BigDecimal.ZERO) == 0) {
            // 1、寻源清单存在未删除、未赠送的数据
            long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
            QFilter qfilter = new QFilter("project", "=", projectId);
            // Only lines with isdiscarded and ispresent both "0" count, so a project whose lines
            // are all discarded or gifts passes even with zero totals.
            qfilter.and("isdiscarded", "=", "0");
            qfilter.and("ispresent", "=", "0");
            if (QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())) {
                // 未税总价和含税总价不能都为0，请确认数量单价是否填写，如填写请点击综合计算或手工填写供应商中标金额后再提交。
                context.setMessage(
                        ResManager.loadKDString("未税总价和含税总价不能都为0，请确认数量单价是否填写，" +
                                        "如填写请点击综合计算或手工填写供应商中标金额后再提交。",
                                "SrcDecisionSumAmountValidator_0", "scm-src-opplugin", new Object[0])
                );
                context.setSucced(false);
            }
        }
    }

}
