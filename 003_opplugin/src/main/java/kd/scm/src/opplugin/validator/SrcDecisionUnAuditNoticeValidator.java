/*
 * Blocks the operation when a sou_notice exists whose srcbilltype is the validator's business
 * object, whose srcbillid is this bill's key, whose biztype is 5 or D, and which is still flagged
 * isallowoperate. One such notice is enough to fail validation, with a message to unaudit and
 * delete the notice first.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 已存在可操作的公告时，不允许操作
 *
 */

public class SrcDecisionUnAuditNoticeValidator implements ISrcValidator {

    @Override
    public void validate(SrcValidatorData validatorData) {
        List<String> bizTypeList = Arrays.asList(new String[]{"5", "D"});
        // getBizObject supplies the entity name compared with srcbilltype, so notices pushed from
        // a different bill type with the same id do not match.
        QFilter qfilter = new QFilter("srcbilltype", "=", validatorData.getBizObject());
        qfilter.and("srcbillid", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        qfilter.and("biztype", "in", bizTypeList);
        // Notices with isallowoperate false are ignored and do not block.
        qfilter.and("isallowoperate", "=", Boolean.TRUE);//可对公告进行操作
        boolean isPushed = QueryServiceHelper.exists("sou_notice", qfilter.toArray());
        if (isPushed) {
            validatorData.setSucced(false);
            validatorData.setMessage(ResManager.loadKDString("此项目已发送公告，请先反审核并删除相应公告后再操作。",
                    "SrcDecisionUnAuditNoticeValidator_0", "scm-src-opplugin", new Object[0]));
        }
    }


}
