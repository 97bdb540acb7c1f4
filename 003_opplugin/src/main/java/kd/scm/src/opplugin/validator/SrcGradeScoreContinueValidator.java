/*
 * Checks that adjacent grade rows join up: from the second row on, each row's scoreto must equal
 * the previous row's scorefrom. Each break adds one line to a shared message. Only a non-blank
 * message fails the context, so all breaks are reported together.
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
 * 评分等级有效性校验：相邻行区间连续性校验
 */
public class SrcGradeScoreContinueValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        if (rows.size() == 0) {
            return;
        }

        int index = 0;

        StringBuilder msg = new StringBuilder();

        // index holds the position of row, so rows.get(index - 1) is its predecessor; the first
        // row has none and is skipped.
        for (DynamicObject row : rows) {
            if (index > 0) {
                msg.append(veryfyRange(row, rows.get(index - 1), "scorefrom", "scoreto", index));
            }

            index++;
        }

        if (StringUtils.isNotBlank(msg.toString())) {
            context.setSucced(false);
            context.setMessage(msg.toString());
        }

    }

    private StringBuilder veryfyRange(DynamicObject row, DynamicObject preRow, String scoreFromField,
            String scoreFromTo, int index) {

        StringBuilder sb = new StringBuilder();

        // compareTo is used instead of equals, so 80 and 80.00 count as equal. Example: a previous
        // row of 80 to 100 followed by 60 to 80 passes, while 60 to 79 fails.
        if (row.getBigDecimal(scoreFromTo).compareTo(preRow.getBigDecimal(scoreFromField)) != 0) {
            // The row is shown 1-based, so the second row (index 1) is reported as row 2, and each
            // message ends with a newline.
            sb.append(MessageFormat.format(
                    ResManager.loadKDString("行{0}：本行的“考评得分至” 应等于 上一行的“考评得分从”",
                            "SrcGradeScoreContinueValidator_2", "scm-src-opplugin", new Object[] {}),
                    index + 1));
            sb.append('\n');
        }

        return sb;

    }

}
