/*
 * Rejects a bid whose entry rows mark a tender as discarded without giving a discard reason.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * 招标校验是否填写废标原因
 */
public class SrcBidOpenTenderValidator implements ISrcValidator {
    @Override
    public void validate(SrcValidatorData validatorData){
        DynamicObjectCollection cols  = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
        // Only discarded rows are tested, and one of them with a blank reason (null, empty or
        // whitespace) is enough to fail; when there is none, the check sets success explicitly.
        boolean flag = cols.stream().filter(col -> col.getBoolean("isdiscard"))
                .anyMatch(col -> StringUtils.isBlank(col.getString("reason")));
        if(flag){
            validatorData.setMessage(ResManager.loadKDString("请填写废标原因。", "SrcBidOpenTenderValidator_0", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
        }else{
            validatorData.setSucced(true);
        }
    }

}
