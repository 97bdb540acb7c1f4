/*
 * Checks, only when the bill's pentitykey is src_decision, that for each entry row the number of
 * sub-rows with a signsupplier filled in equals the row's contracttype value. Mismatches from all
 * rows are collected into one newline-separated message, and the context is marked failed only
 * after the loop, so every bad row is reported together.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.enums.SrcDecisionEnum;

/**
 * description:定标立项验证：
 * <p>每行“签约供应商”列表中的供应商数量必须与“签约属性”的值一致。</p>
 */

public class SrcDecisionSignSupplierValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        verifySupplierQty(context);
    }

    /**
     * 验证：每行“签约供应商”列表中的供应商数量必须与“签约属性”的值一致。
     * @param context
     */
    protected void verifySupplierQty(SrcValidatorData context) {
        // 源头单据
        String pentitykey = context.getBillObj().getString("pentitykey");
        // 仅考虑源头为：定标立项
        if (!Objects.equals(pentitykey, "src_decision")) {
            return;
        }
        DynamicObjectCollection entryRows = context.getBillObj().getDynamicObjectCollection("entryentity");
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 规则：签约供应商的数量必须和签约属性的值一致
        int i = 1;
        // i is a one-based row number used in the message and advances for every row, passing or
        // not; e.g. if rows 1 and 3 fail, the message names rows 1 and 3.
        for (DynamicObject entryRow : entryRows) {
            // Sub-rows whose signsupplier is null are not counted; e.g. three sub-rows with one
            // empty, and contracttype 2, pass.
            DynamicObjectCollection subRows = entryRow.getDynamicObjectCollection("subentryentity");
            // 签约供应商数量
            int supplierCount = (int) subRows
                    .stream()
                    .filter(e -> null != e.getDynamicObject("signsupplier"))
                    .count();
            // 签约属性
            int contractType = entryRow.getInt("contracttype");
            // contracttype serves both as the required supplier count and, through
            // SrcDecisionEnum, as the label shown in the message.
            if (contractType != supplierCount) {
                // 第%1$s行,签约属性为%2$s, 签约供应商数量只能有%3$s个
                message.append(
                        String.format(ResManager.loadKDString("第%1$s行,签约属性为%2$s, " +
                                        "签约供应商数量只能有%3$s个",
                                "SrcDecisionSignSupplierValidator_0", "scm-src-opplugin", new Object[0]),
                                i, SrcDecisionEnum.getContentByCode(String.valueOf(contractType)), contractType))
                        .append('\n');
            }
            i++;
        }
        // An empty builder means every row matched, so the context is left as it was.
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

}
