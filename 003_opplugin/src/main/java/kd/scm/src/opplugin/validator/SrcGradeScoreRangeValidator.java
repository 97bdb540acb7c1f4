/*
 * Checks that each grade row is a proper interval, with scorefrom strictly below scoreto. One line
 * per bad row is collected into a message. The context fails only if that message is non-blank, so
 * all bad rows are reported at once.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 评分等级有效性校验：区间有效性校验
 */
public class SrcGradeScoreRangeValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        if (rows.size() == 0) {
            return;
        }

        int index = 0;

        StringBuilder msg = new StringBuilder();

        for (DynamicObject row : rows) {
            msg.append(veryfyRange(row, "scorefrom", "scoreto", index));
            index ++;
        }

        if (StringUtils.isNotBlank(msg.toString())) {
            context.setSucced(false);
            context.setMessage(msg.toString());
        }

    }

    private StringBuilder veryfyRange(DynamicObject row, String scoreFromField, String scoreFromTo, int index) {

        StringBuilder sb = new StringBuilder();

        // The >= 0 test rejects equal bounds as well as reversed ones: 60 to 80 passes, while 80
        // to 80 and 90 to 80 both fail, and values are compared by number rather than scale.
        if (row.getBigDecimal(scoreFromField).compareTo(row.getBigDecimal(scoreFromTo)) >= 0) {
            // Rows are shown 1-based, so index 0 is reported as row 1.
            sb.append(MessageFormat.format(
                    ResManager.loadKDString("行{0}：考评得分从 应小于 考评得分至", "SrcGradeScoreRangeValidator_0",
                            "scm-src-opplugin", new Object[] {}), index+1));
            sb.append('\n');
        }

        return sb;

    }

}
