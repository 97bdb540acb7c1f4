/*
 * Refuses to submit a scheme change that alters nothing. The change object is taken from params
 * under src_bidschemechg, and the check passes as soon as one of its rows sets a new scheme or a
 * non-empty scorer list. A missing project or a missing change object fails with no message.
 */
package kd.scm.src.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

public class SrcBidSchemeChgSubmitValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // 寻源变更单
        DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            result.setSuccess(false);
            return result;
        }
        Map<String, Object> params = validateEvent.getParams();
        Object newBidSchemeObj = params.get("src_bidschemechg");
        if (null == newBidSchemeObj) {
            result.setSuccess(false);
            return result;
        }
        DynamicObjectCollection newBidSchemeRows =
            ((DynamicObject) newBidSchemeObj).getDynamicObjectCollection("entryentity");
        // The flag stays false when every row has a newscheme id of 0 and an empty newscorer list,
        // and also when the entry collection has no rows. The loop stops at the first row that
        // changes something.
        Boolean flag = false;
        for (DynamicObject newBidSchemeRow : newBidSchemeRows) {
            // 变更方案或者评委时才需要判断
            long newSchemeId = newBidSchemeRow.getLong("newscheme.id");
            DynamicObjectCollection newscorer = (DynamicObjectCollection) newBidSchemeRow.get("newscorer");
            if (newSchemeId != 0 || newscorer.size() != 0) {
                flag = true;
                break;
            }
        }
        // Failing here sets a message, unlike the early returns above, which fail silently.
        if (!flag) {
            String msg =
                ResManager.loadKDString("变更单没有变化，不允许提交。", "SrcBidSchemeChgSubmitValidator_0", "scm-src-common");
            result.setMessage(msg);
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(true);
        return result;
    }
}
