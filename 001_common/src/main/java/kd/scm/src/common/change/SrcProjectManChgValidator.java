/*
 * Checks a project member change bill before it goes through. The order is the shared change-bill
 * validation, then presence of the project, then presence of the "src_projectman_chg" component in
 * the event params. Last, it requires that the component sets either a new project creator or at
 * least one row with a new member. The first failing check returns.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcProjectManChgValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        //参数校验
        final ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_projectman_chg");
        // A failure from the shared check is returned as is, with its own message.
        if (!result.isSuccess()) {
            return result;
        }

        final DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            // No message is set here, so a missing project fails with whatever message the result
            // already carries.
            result.setSuccess(false);
            return result;
        }

        final Map<String, Object> params = validateEvent.getParams();
        // The component is read from the event params, not from the bill.
        final Object proManChgObj = params.get("src_projectman_chg");
        if (null == proManChgObj) {
            result.setSuccess(false);
            return result;
        }

        final DynamicObject newProjectCreator = ((DynamicObject) proManChgObj).getDynamicObject("newprojectcreator");
        DynamicObjectCollection proManChgObjRows = ((DynamicObject) proManChgObj).getDynamicObjectCollection("entryentity");

        // A new member id of 0 means the row assigns no one, so such rows do not count as a
        // change.
        List<DynamicObject> newBidderList = proManChgObjRows.stream().filter(e -> e.getLong("newbidder.id") != 0).collect(Collectors.toList());

        // Rejects a bill that changes neither the creator nor any member.
        if (Objects.isNull(newProjectCreator) && newBidderList.size() == 0) {
            result.setMessage(ResManager.loadKDString("变更单没有变化，不允许提交。", "SrcProjectManChgValidator_0", "scm-src-common"));
            result.setSuccess(false);
            return result;
        }

        result.setSuccess(true);
        return result;
    }

}
