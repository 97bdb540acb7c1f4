/*
 * Checks award ratios when a batch award is submitted. It first applies the operation-key exit and
 * the common change check from SrcBidChangeUtil. It then passes the purchase-list ids referenced
 * by the award rows to SrcDecisionOrderRatioValidator through a SrcValidatorData, and copies that
 * validator's outcome back into the ValidateResult.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * <p>
 * 批量定标提交时定标比例校验
 */
public class SrcBatchDecisionOrderRatioValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent ) {
        // 反审核不校验
        if ("unaudit".equals(validateEvent.getParams().get("opkey"))) {
            return new ValidateResult();
        }
        // The same result object is returned on every later path, so whatever commonValidate set
        // remains unless the ratio check overwrites the success flag and message.
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_decision_purlist");
        if (!result.isSuccess()) {
            return result;
        }
        // Award rows are read from the change comparison object that commonValidate placed in the
        // result, not from the project object.
        DynamicObjectCollection rows = result.getChgCompObj().getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            result.setMessage(ResManager.loadKDString("定标分录不能为空。", "SrcBatchDecisionOrderRatioValidator_0", "scm-src-opplugin"));
            result.setSuccess(false);
            return result;
        }

        // Rows that point to the same purchase list collapse into one id; for example, three rows
        // over two lists yield two ids.
        Set<Long> purlistIds = (Set<Long>) rows.stream().map(e -> e.getLong("srcentryid.purlist.id")).collect(Collectors.toSet());
        SrcValidatorData context = new SrcValidatorData();
        context.setBillObj(result.getProjectObj());
        context.setPurlistIds(purlistIds);
        ISrcValidator validator = new SrcDecisionOrderRatioValidator();
        validator.validate(context);
        // Only a failure is copied back, replacing the message with the one from the ratio
        // validator.
        if (!context.isSucced()) {
            result.setSuccess(false);
            result.setMessage(context.getMessage());
        }
        return result;
    }
}
