/*
 * Fails submission when the entryentity collection is null or empty, or when any row has
 * supplier.id equal to 0, meaning no expert was chosen. The empty check returns first, so only one
 * of the two messages is ever set.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * description:待考评专家不能为空。
 */

public class SrcEvaluateExpertValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // 专家分录不能为空
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            context.setMessage(ResManager.loadKDString("待考评专家分录为空，请先选择。",
                    "SrcEvaluateExpertValidator_0", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
        // 专家编码不能为空
        if (rows.stream().anyMatch(e -> e.getLong("supplier.id") == 0L)) {
            context.setMessage(ResManager.loadKDString("待考评专家的专家编码为空，请先选择。",
                    "SrcEvaluateExpertValidator_1", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
    }

}
