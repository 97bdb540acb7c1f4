/*
 * Fails submission when the bill has no entryentity rows, or when any row has grade.id equal to 0,
 * meaning no grade was given. Each check sets its own message and returns at once, so the
 * empty-rows message wins when both hold.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * description:考评结果不能为空。
 */
public class SrcEvaluateResultValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;
    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // 考评结果分录不能为空
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            context.setMessage(ResManager.loadKDString("考评结果不能为空，请先下达考评任务并评分。",
                    "SrcEvaluateResultValidator_0", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
        // 考评等级不能为空
        if (rows.stream().anyMatch(e -> e.getLong("grade.id") == 0L)) {
            // 考评等级不能为空，请先评分或手工维护考评等级。
            context.setMessage(ResManager.loadKDString("考评等级不能为空，请先评分或手工维护考评等级。",
                    "SrcEvaluateResultValidator_1", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
    }

}
