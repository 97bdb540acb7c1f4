/*
 * For bills whose pentitykey is src_decision and whose project source type is not one of the two
 * scheme-award values, requires at least one entry row with a positive amount, taxamount,
 * orderratio or orderratio1. Other bills and scheme-award projects return without any check. The
 * message is built in a StringBuilder and applied to the context only when something was added.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 定标立项验证：
 * 方案奖励类寻源方式不验证
 * 否则至少一家中标供应商金额或占比不为0
 */
public class SrcDecisionWinSupplierValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;
    @Override
    public void validate(SrcValidatorData context) {
        verifyAmountOrRatio(context);
    }

    /**
     * 验证：至少一家中标供应商的中标金额或占比大于0
     * @param context
     */
    protected void verifyAmountOrRatio(SrcValidatorData context) {
        // 源头单据
        String pentitykey = context.getBillObj().getString("pentitykey");
        // 仅考虑源头为：定标立项
        if (!Objects.equals(pentitykey, "src_decision")) {
            return;
        }
        // 寻源方式
        String sourceType = context.getBillObj().getString("projectf7.sourcetype.number");
        Set<String> sourceTypeSet = PdsCommonUtils.buildSet(SourceTypeEnums.SCHEME_AWARD.getValue(),
                SourceTypeEnums.SCHEME_AWARD2.getValue());
        // 方案奖励时，不验证
        if (sourceTypeSet.contains(sourceType)) {
            return;
        }
        DynamicObjectCollection entryRows = context.getBillObj().getDynamicObjectCollection("entryentity");
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 规则：至少一行的金额或占比大于0
        if(!entryRows.stream().anyMatch(
                e -> e.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0 ||
                        e.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0 ||
                        e.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) > 0 ||
                        e.getBigDecimal("orderratio1").compareTo(BigDecimal.ZERO) > 0
        )) {
            // 中标未税金额、中标未税占比、中标含税金额、中标含税占比 均等于 0，
            message.append(ResManager.loadKDString("中标未税金额、中标未税占比、中标含税金额、" +
                    "中标含税占比均为0，请综合计算后再提交",
                    "SrcDecisionWinSupplierValidator_0", "scm-src-opplugin", new Object[0]));
        }
        // The builder is non-empty only when the rule above failed.
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
