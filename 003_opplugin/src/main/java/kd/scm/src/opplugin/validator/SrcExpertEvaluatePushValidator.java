/*
 * Validates an expert-evaluation bill in a fixed order and stops at the first failure, setting its
 * message and marking the context failed. It checks the period, the date range and the score type
 * on the bill itself, then queries the src_evaluateconfigf7 lines for the bill, which must exist
 * and, for online scoring, must each carry both a scheme and a grade scheme. Last, it loads the
 * src_evaluateconfig and src_evaluateexpert component data for this bill and runs the shared
 * submit validation on each through SrcCommonValidatorHelper, passing the context's view.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 专家评分下推寻源项目时验证
 * 1、考评周期必填；考评期间从、考评期间至都有值时，考评期间从应早于考评期间至。
 * 2、评分方式必填。
 * 3、考评设置分录不能为空。
 * 4、线上评分时，考评方案和分级方案字段必填，线下评分不校验。
 * 5、考评设置、待考评专家组件数据校验。
 */
public class SrcExpertEvaluatePushValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // 1、考评周期必填
        if (StringUtils.isBlank(billObj.get("period"))) {
            context.setMessage(ResManager.loadKDString("考评周期不能为空。",
                    "SrcExpertEvaluatePushValidator_0", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
        Date datefrom = billObj.getDate("datefrom");
        Date dateto = billObj.getDate("dateto");
        // The dates are compared only when both are set; before is strict, so equal dates fail,
        // e.g. a range starting and ending on the same day is rejected.
        if (null != datefrom && null != dateto && !datefrom.before(dateto)) {
            // 考评期间从 应早于 考评期间至。
            context.setMessage(ResManager.loadKDString("考评期间从 应早于 考评期间至。",
                    "SrcExpertEvaluatePushValidator_4", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }

        // 2、评分方式必填
        String scoretype = PdsCommonUtils.object2String(billObj.get("scoretype"), "");
        if (StringUtils.isBlank(scoretype)) {
            context.setMessage(ResManager.loadKDString("评分方式不能为空。",
                "SrcExpertEvaluatePushValidator_1", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
        DynamicObjectCollection rows = null;
        // Config lines are queried by this bill's key, fetching only the two scheme ids the online
        // check needs.
        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        rows = QueryServiceHelper.query("src_evaluateconfigf7",
            "scheme.id,gradescheme.id", qFilter.toArray());
        // 3、考评设置分录
        if (rows.size() == 0) {
            context.setMessage(ResManager.loadKDString("专家考评设置不能为空。",
                    "SrcExpertEvaluatePushValidator_2", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }

        // 4、线上评分时，考评方案、分级方案必填
        if ("1".equals(scoretype) && rows.stream()
                .anyMatch(e -> e.getLong("scheme.id") == 0L || e.getLong("gradescheme.id") == 0L)) {
            context.setMessage(ResManager.loadKDString("线上评分，考评方案和分级方案都不能为空。",
                    "SrcExpertEvaluatePushValidator_3", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
            return;
        }
        // 5、组件数据验证
        DynamicObject cfgObj = TemplateUtil.getComponentData(
                SrmCommonUtil.getPkValue(billObj),
                billObj.getDataEntityType().getName(),
                "src_evaluateconfig");
        String message = SrcCommonValidatorHelper.validate(cfgObj, "src_evaluateconfig",
                "submit", context.getView());
        if (null != message && message.length() > 0) {
            context.setMessage(message);
            context.setSucced(false);
            return;
        }
        // The expert component is checked only after the config component passed, so at most one
        // component message is shown.
        DynamicObject expertObj = TemplateUtil.getComponentData(
                SrmCommonUtil.getPkValue(billObj),
                billObj.getDataEntityType().getName(),
                "src_evaluateexpert");
        message = SrcCommonValidatorHelper.validate(expertObj, "src_evaluateexpert",
                "submit", context.getView());
        if (null != message && message.length() > 0) {
            context.setMessage(message);
            context.setSucced(false);
            return;
        }
    }
}
