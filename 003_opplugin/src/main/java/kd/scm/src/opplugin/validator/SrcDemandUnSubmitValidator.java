/*
 * Rejects withdrawal when any src_project has this bill's key as its source and a bizstatus other
 * than D or E; projects in D or E do not block. On a match the message and failure flag are set,
 * otherwise the context is left unchanged.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcDemandUnSubmitValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {

        QFilter qfilter = new QFilter("source", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        qfilter.and("bizstatus", "not in", PdsCommonUtils.buildSet("D", "E"));
        if (QueryServiceHelper.exists("src_project", qfilter.toArray())) {
            validatorData.setMessage(ResManager.loadKDString("已下推项目启动，不允许撤销。请删除对应的项目启动后再撤销。",
                    "SrcDemandUnSubmitValidator_0", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
            return;
        }
    }

}
