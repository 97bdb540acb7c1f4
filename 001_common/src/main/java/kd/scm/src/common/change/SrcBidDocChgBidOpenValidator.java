/*
 * Rejects a bid-document change unless the project's openstatus equals the not-opened value. The
 * shared commonValidate check runs first, and its failing result is returned unchanged.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 招标文件变更校验：项目已开标不允许变更
 */
public class SrcBidDocChgBidOpenValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_biddoc_chg");
        if (!result.isSuccess()) {
            return result;
        }
        //项目未开标，才允许变更招标文件
        String openStatus = result.getProjectObj().getString("openstatus");
        // Any other status fails, including a null one, because equals is called on the enum value
        // rather than on the status.
        if (!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("该项目已开标，不允许变更招标文件。", "SrcBidDocChgBidOpenValidator_0",
                            "scm-src-common", new Object[0]));
        }
        return result;
    }
}
