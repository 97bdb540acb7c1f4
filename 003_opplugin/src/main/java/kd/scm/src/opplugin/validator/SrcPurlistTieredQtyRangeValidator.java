/*
 * Rejects a purchase list in which any quantity tier is inverted or empty, meaning its from-value
 * is not below its to-value. The project's tier type chooses the fields. Type "2" checks each
 * entry row's qtyfrom/qtyto, type "3" checks each sub-entry tier's tieredqtyfrom/tieredqtyto, and
 * type "1" or unset checks nothing. Messages from veryfyRange are joined and set on the context
 * only when at least one range fails.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 
 * description:
 *               校验采购清单 阶梯数量/阶梯数量从 不能大于等于 阶梯数量至
 */
public class SrcPurlistTieredQtyRangeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        String tieredType = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.tieredtype"), "1");
        if("1".equals(tieredType)){
            return;
        }

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        if (rows.size() == 0) {
            return;
        }

        int index = 0;
        StringBuilder message = new StringBuilder();
        for (DynamicObject row : rows) {
            if("2".equals(tieredType)){ // 按标的
                message.append(veryfyRange(row, "qtyfrom", "qtyto", index, -1));
            }else if("3".equals(tieredType)){ //按阶梯
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");

                if(subRows.size() > 0){
                    int subIndex = 0;
                    for(DynamicObject subRow : subRows){
                        // A last tier whose upper bound is zero gets the fixed large value written
                        // into it, so it passes the from < to test below. This writes to the bill
                        // data itself, not just to a local copy used for the check.
                        if(subIndex == subRows.size() - 1 && subRow.getBigDecimal("tieredqtyto").compareTo(BigDecimal.ZERO) == 0){
                            subRow.set("tieredqtyto", 999999999);
                        }
                        message.append(veryfyRange(subRow, "tieredqtyfrom", "tieredqtyto", index, subIndex));
                        subIndex++;
                    }
                }
            }

            index++;
        }

        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }

    }

    /**
     * A range whose from- and to-values are both zero or less counts as unfilled and is skipped.
     * Otherwise from >= to fails. Examples: from 10 to 10 fails, from 10 to 20 passes, and from 5
     * with to 0 fails.
     */
    private StringBuilder veryfyRange(DynamicObject row, String qtyFromField, String qtyFromTo, int index, int subIndex){
        StringBuilder sb = new StringBuilder();

        if (row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) > 0
                || row.getBigDecimal(qtyFromTo).compareTo(BigDecimal.ZERO) > 0) {
            if (row.getBigDecimal(qtyFromField).compareTo(row.getBigDecimal(qtyFromTo)) >= 0) {

                // Sub-tiers pass subIndex from 0 upward, while mode "2" passes -1, which selects
                // the message without a tier number.
                if (subIndex >= 0) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}-阶梯{1}：阶梯数量从 应小于 阶梯数量至",
                            "SrcPurlistTieredQtyRangeValidator_0", "scm-src-opplugin"), index + 1, subIndex + 1));
                } else {
                    sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}：阶梯数量从 应小于 阶梯数量至",
                            "SrcPurlistTieredQtyRangeValidator_1", "scm-src-opplugin"), index + 1));
                }

                sb.append('\n');
            }
        }

        return sb;
    }
}
