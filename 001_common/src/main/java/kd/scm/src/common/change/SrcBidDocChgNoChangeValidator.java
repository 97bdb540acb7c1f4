/*
 * Rejects a bid-document change bill that has no changed rows. After the shared commonValidate
 * check, it requires a project and a bid-document change object in the event parameters. It then
 * fails if the change component has no rows or if none of its rows carries a new attachment. Each
 * failing step returns at once.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 投标文件变更->没有变化分录数据，不允许提交
 *
 */

public class SrcBidDocChgNoChangeValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {

        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_biddoc_chg");
        if (!result.isSuccess()) {
            return result;
        }

        // The missing-project and missing-parameter cases set no message of their own.
        DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            result.setSuccess(false);
            return result;
        }

        Map<String, Object> params = validateEvent.getParams();
        // The change component is read from the event parameters under its form key, not from the
        // bill object.
        Object bidDocChgObj = params.get("src_biddoc_chg");
        if (null == bidDocChgObj) {
            result.setSuccess(false);
            return result;
        }

        DynamicObjectCollection bidDocChgObjRows = ((DynamicObject) bidDocChgObj)
                        .getDynamicObjectCollection("entryentity");
        if (bidDocChgObjRows.size() == 0) {
            result.setMessage(ResManager.loadKDString("变更单分录为空,不允许提交。", "SrcBidDocChgNoChangeValidator_0",
                            "scm-src-common", new Object[0]));
            result.setSuccess(false);
            return result;
        }

        // A row counts as changed only if bidattach_new holds at least one entry, the same rule
        // SrcBidDocChangeService uses to pick rows to write back.
        List<DynamicObject> newBidattachList =
                        bidDocChgObjRows.stream().filter(e -> e.getDynamicObjectCollection("bidattach_new").size() > 0)
                                        .collect(Collectors.toList());
        if (newBidattachList.size() == 0) {
            result.setMessage(ResManager.loadKDString("变更单没有变化，不允许提交。", "SrcBidDocChgNoChangeValidator_1",
                            "scm-src-common", new Object[0]));
            result.setSuccess(false);
            return result;
        }

        result.setSuccess(true);
        return result;
    }
}
