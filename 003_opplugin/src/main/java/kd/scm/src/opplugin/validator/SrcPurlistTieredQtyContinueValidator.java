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
 * 招标单或招标项目阶梯数量应连续校验
 *
 */

public class SrcPurlistTieredQtyContinueValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * 验证入口
     *
     */
    @Override
    public void validate(SrcValidatorData context) {
        // The tiered type is read from projectf7.tieredtype, with "1" passed as the fallback. Type
        // "1" skips the check. Type "2" treats consecutive entry rows with the same materialnane
        // as tiers of one subject and compares each row's qtyfrom with the previous row's qtyto.
        // Type "3" compares tieredqtyfrom with the previous tieredqtyto across each row's subentry
        // rows. veryfyRange returns the text for one break, and all the texts are joined into one
        // failure message.
        DynamicObject billObj = context.getBillObj();
        String tieredType = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.tieredtype"), "1");
        if ("1".equals(tieredType)) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // With no entry rows there is nothing to compare, and the result stays unchanged.
        if (rows.size() == 0) {
            return;
        }
        // index is the 0-based position of the current row, so rows.get(index - 1) is the previous
        // row; messages show index + 1.
        int index = 0;
        StringBuilder message = new StringBuilder();
        // The score type uses "2" as the fallback passed here; it matters only for the
        // src_decision case below.
        String scoretype = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.scoretype"), "2");
        for (DynamicObject row : rows) {
            if ("2".equals(tieredType)) {
                // 标的阶梯，上一行阶梯数量至，等于本行阶梯数量从
                if (index > 0 && row.getString("materialnane").equals(rows.get(index - 1).getString("materialnane"))) {
                    // With score type "2" under a src_decision parent, the whole check returns at
                    // the first same-material pair. No failure is set, and later rows are not
                    // examined.
                    if ("2".equals(scoretype) && "src_decision".equals(context.getView().getParentView().getModel().getDataEntityType().getName())) {
                        return;
                    }
                    // Passing -1 as subIndex selects the message form without a tier number.
                    message.append(veryfyRange(row, rows.get(index - 1), "qtyfrom", "qtyto", index, -1));
                }
            } else if ("3".equals(tieredType)) {
                // 报价阶梯，上一行阶梯数量至，等于本行阶梯数量从;上一行副表的阶梯数量至 等于 本行副表的阶梯数量从
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
                if (subRows.size() > 0) {
                    int subIndex = 0;
                    for (DynamicObject subRow : subRows) {
                        // The first subentry row has no predecessor, so comparison starts from the
                        // second row.
                        if (subIndex > 0) {
                            message.append(veryfyRange(subRow, subRows.get(subIndex - 1), "tieredqtyfrom", "tieredqtyto", index, subIndex));
                        }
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
     * A break is flagged when either value is positive and the two differ; both zero passes. For
     * example, a previous "to" of 100 and a current "from" of 101 is flagged. A positive subIndex
     * yields the tier form, so index 0 with subIndex 2 reads "标的1-阶梯3". Otherwise only the row
     * number is shown, so index 1 reads "标的2".
     */
    private StringBuilder veryfyRange(DynamicObject row, DynamicObject preRow, String qtyFromField, String qtyFromTo, int index, int subIndex) {
        StringBuilder sb = new StringBuilder();
        if ((row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) > 0
                || preRow.getBigDecimal(qtyFromTo).compareTo(BigDecimal.ZERO) > 0) && (row.getBigDecimal(qtyFromField).compareTo(preRow.getBigDecimal(qtyFromTo)) != 0)) {
            if (subIndex > 0) {
                sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}-阶梯{1}：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”",
                        "SrcPurlistTieredQtyContinueValidator_2", "scm-src-opplugin", new Object[]{}), index + 1, subIndex + 1));
            } else {
                sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”",
                        "SrcPurlistTieredQtyContinueValidator_3", "scm-src-opplugin", new Object[]{}), index + 1));
            }
            sb.append('\n');
        }
        // A continuous pair returns an empty builder, so appending it adds nothing to the message.
        return sb;
    }

}
