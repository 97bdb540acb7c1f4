/*
 * Rejects a purchase list whose quantity tiers overlap, so each tier must start at or above the
 * point where the previous one ends. The tier mode comes from the linked project. In mode "2",
 * adjacent entry rows for the same material are compared on qtyfrom/qtyto. In mode "3", adjacent
 * sub-entry tiers inside each entry row are compared on tieredqtyfrom/tieredqtyto. validate walks
 * the rows and collects one line per overlap from veryfyRange, and marks the context failed with
 * the joined text only if some line was collected.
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

public class SrcPurlistTieredQtyOverlapValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        // A missing tier type counts as "1", which has no tiers, so nothing is checked.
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
        // Score type defaults to "2" when the project leaves it empty; it only decides the early
        // exit in mode "2".
        String scoretype = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.scoretype"), "2");

        // 校验相邻行的数量区间是否交叉
        for (DynamicObject row : rows) {
            if("2".equals(tieredType)){ // 按标的
                // A row is compared only with the row directly before it, and only when both have
                // the same material, so rows of one material form a chain only when they sit next
                // to each other.
                if(index > 0 && row.getString("materialnane")
                        .equals(rows.get(index - 1).getString("materialnane"))){
                    // When the score type is "2" and the parent view holds a src_decision form,
                    // the method returns at once, leaving the context untouched and dropping any
                    // messages already collected.
                    if("2".equals(scoretype) && "src_decision".equals(context.getView().getParentView().getModel().getDataEntityType().getName())){
                        return;
                    }
                    message.append(veryfyRange(row, rows.get(index - 1), "qtyfrom", "qtyto", index, -1));
                }
            }else if("3".equals(tieredType)){ //按阶梯
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");

                if(subRows.size() > 0){
                    int subIndex = 0;
                    for(DynamicObject subRow : subRows){
                        if(subIndex > 0){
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
     * Returns an empty builder when the pair passes. The pair is skipped when the current
     * from-value and the previous to-value are both zero or less. Otherwise it fails when the
     * current from-value is below the previous to-value. Example: with a previous to of 100, a
     * current from of 50 gives a message, while a current from of 100 passes because equal bounds
     * are allowed.
     */
    private StringBuilder veryfyRange(DynamicObject row, DynamicObject preRow, String qtyFromField, String qtyFromTo, int index, int subIndex){
        StringBuilder sb = new StringBuilder();
        if (row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) > 0
                || preRow.getBigDecimal(qtyFromTo).compareTo(BigDecimal.ZERO) > 0) {
            if (row.getBigDecimal(qtyFromField).compareTo(preRow.getBigDecimal(qtyFromTo)) < 0) {

                // Tier sub-rows always arrive here with subIndex of 1 or more, while mode "2"
                // passes -1 and so gets the material-only message; numbers shown are 1-based.
                if (subIndex > 0) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}-阶梯{1}： 上一行的“阶梯数量至” 应小于或等于 本行的“阶梯数量从”",
                            "SrcPurlistTieredQtyOverlapValidator_2", "scm-src-opplugin"), index + 1, subIndex + 1));
                } else {
                    sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}：上一行“阶梯数量至” 应小于或等于 本行的“阶梯数量从”",
                            "SrcPurlistTieredQtyOverlapValidator_3", "scm-src-opplugin"), index + 1));
                }

                sb.append('\n');
            }
        }
        return sb;
    }
}
