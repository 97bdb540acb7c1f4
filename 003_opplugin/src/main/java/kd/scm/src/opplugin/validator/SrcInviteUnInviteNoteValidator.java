/*
 * Rejects the bill when a row of its entrysupplier entry is not invited and has an empty note, and
 * lists all such rows by number in one message. A missing or empty entry returns at once without
 * touching the context.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验未邀请的供应商必须填写备注
 *
 */
public class SrcInviteUnInviteNoteValidator implements  ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        StringBuilder errorInfo = new StringBuilder();
        DynamicObjectCollection InviteEntry = billObj.getDynamicObjectCollection("entrysupplier");
        if (null == InviteEntry || 0 == InviteEntry.size()) {
            return;
        }
    
        // Row numbers start at 1 and go up for every row, flagged or not, so they follow the
        // entry's row order.
        int  index = 1;
        for (DynamicObject inviteObj : InviteEntry) {
            Boolean isinvite  =  inviteObj.getBoolean("isinvite");
            //未邀请原因备注
            String note = inviteObj.getString("note");
            //未邀请且未填写备注
            if (!isinvite && note.equals(""))
            {
                // Each flagged row adds its number and a separator, so rows 2 and 5 give "2、5、".
                errorInfo.append(index).append('、');
            }
            index++;
        }
        if (errorInfo.length() != 0) {
            // The last character is cut off before formatting, so "2、5、" becomes "2、5" in the
            // message.
            errorInfo = new StringBuilder(String.format(ResManager.loadKDString("  选择供应商分录：%1$s行未邀请供应商的备注未填写", "SrcInviteUnInviteNoteValidator_0", "scm-src-opplugin", new Object[0]),
                            errorInfo.substring(0, (errorInfo.length() - 1))));
            context.setMessage(errorInfo.toString());
            context.setSucced(false);
        }

    }
}
