/*
 * Rejects a bid-document change once an audited tender bill exists for the project. The shared
 * commonValidate check runs first, and a failing result is returned unchanged.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 招标文件变更校验：供应商已投标不允许变更
 */
public class SrcBidDocChgTenderValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_biddoc_chg");
        if (!result.isSuccess()) {
            return result;
        }
        // Only bills in audited status match, so a tender bill in any other status does not block
        // the change. A single matching bill is enough to fail.
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(result.getProjectObj()));
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray())) {
            result.setSuccess(false);
            result.setMessage(ResManager
                            .loadKDString("该项目供应商已投标，不允许变更招标文件。", "SrcBidDocChgTenderValidator_0",
                                            "scm-src-common", new Object[0]));
        }
        return result;
    }
}
