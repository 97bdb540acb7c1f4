/*
 * Checks that an evaluation scheme keeps enough judges after the highest and lowest scores are
 * dropped, so the judge count must exceed the total number of scores removed.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 
 * description: 校验评委最低人数要求应大于去掉最高分和去掉最低分的人数
 */
public class SrcSchemeExpertcountValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // The drop counts come from extension parameters, default to 0 when unset, and are parsed
        // from their string form.
        int expertcount = billObj.getInt("expertcount");
        // 专家评分去掉最低分/人数
        int minValueNum = Integer.parseInt(
                ExtParameterUtils.getExtParameterValueByObj(billObj, "minvalue", 0).toString());
        int maxValueNum = Integer.parseInt(
                ExtParameterUtils.getExtParameterValueByObj(billObj, "maxvalue", 0).toString());
        // 去掉最高分/人数+去掉最低分/人数 > 0
        if (minValueNum + maxValueNum > 0) {
            // 去掉最高分/人数+去掉最低分/人数 >= 评委最低人数要求
            if (minValueNum + maxValueNum >= expertcount) {
                String message = String.format(
                        ResManager.loadKDString("评委最低人数要求(%1$s)应大于去掉最高分和去掉最低分的人数(%2$s)",
                                "SrcSchemeExpertcountValidator_0", "scm-src-opplugin"),
                        expertcount, minValueNum + maxValueNum);
                context.setSucced(false);
                context.setMessage(message);
            }
        }
    }
}
