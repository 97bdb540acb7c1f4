/*
 * Checks that a supplier or invited-supplier change carries at least one supplier row, reading the
 * change data from the event's params by component name. Projects with managetype "3" are checked
 * against the entryentity rows of src_itemsupplier_chg. Any other type uses the entrysupplier rows
 * of src_invitesupplier_chg, and type "2" also needs a package on every row. The result starts as
 * failed and is set to success only when all checks pass.
 */
package kd.scm.src.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

/**
 * @description 供应商\邀请供应商实体校验服务接口
 */
public class SrcSupplierEntityValidateService implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        result.setSuccess(false);
        Map<String, Object> params = validateEvent.getParams();
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不存在", "SrcSupplierEntityValidateService_0",
                    "scm-src-common", new Object[0]));
            return result;
        }
        // Reads the same project reference already checked for null above.
        String manageType = bidChangeObj.getDynamicObject("project").getString("managetype");
        if ("3".equals(manageType)) {
            // Params are keyed by component entity name; a missing entry and an empty row list
            // give the same message.
            Object chgItemSupObj = params.get("src_itemsupplier_chg");
            if (null == chgItemSupObj) {
                result.setMessage(ResManager.loadKDString("供应商分录不能为空", "SrcSupplierEntityValidateService_1",
                        "scm-src-common", new Object[0]));
                return result;
            }
            DynamicObjectCollection chgItemSupRows =
                    ((DynamicObject) chgItemSupObj).getDynamicObjectCollection("entryentity");
            // Both a null and an empty collection are rejected.
            if (chgItemSupRows == null || chgItemSupRows.size() == 0) {
                result.setMessage(ResManager.loadKDString("供应商分录不能为空", "SrcSupplierEntityValidateService_1",
                        "scm-src-common", new Object[0]));
                return result;
            }
        } else {
            // Any managetype other than "3", including null, takes this branch.
            Object chgInviteSupObj = params.get("src_invitesupplier_chg");
            if (null == chgInviteSupObj) {
                result.setMessage(ResManager.loadKDString("供应商分录不能为空", "SrcSupplierEntityValidateService_1",
                        "scm-src-common", new Object[0]));
                return result;
            }
            DynamicObjectCollection chgInviteSupRows =
                    ((DynamicObject) chgInviteSupObj).getDynamicObjectCollection("entrysupplier");
            if (chgInviteSupRows == null || chgInviteSupRows.size() == 0) {
                result.setMessage(ResManager.loadKDString("供应商分录不能为空", "SrcSupplierEntityValidateService_1",
                        "scm-src-common", new Object[0]));
                return result;
            }
            // A row with no package reads package id 0; rows with package ids 101 and 0 fail here,
            // while 101 and 102 pass.
            if ("2".equals(manageType)  //按标段
                    && (chgInviteSupRows.stream().anyMatch(e -> e.getLong("package.id") == 0L))) {
                result.setMessage(ResManager.loadKDString("标段不能为空", "SrcSupplierEntityValidateService_2",
                        "scm-src-common", new Object[0]));
                return result;
            }
        }
        result.setSuccess(true);
        return result;
    }
}
