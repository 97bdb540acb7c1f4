/*
 * Passes the bill and operation to PdsOpenControlFacade.openControlValidate, with null for its
 * other three arguments. When the result is not successful, its message and the failure are copied
 * into the context. A successful result leaves the context unchanged.
 */
package kd.scm.src.opplugin.validator;

import kd.scm.pds.common.opencontrol.PdsOpenControlContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 
 * description:校验公开方式控制策略
 * 
 */
public class SrcOpenControlValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        PdsOpenControlContext result = PdsOpenControlFacade.openControlValidate(context.getBillObj(),context.getOperation(),null,null,null);
        if(!result.isSucced()) {
            context.setMessage(result.getMessage().toString());
            context.setSucced(false);
            return;
        }
    }
    
   
}
