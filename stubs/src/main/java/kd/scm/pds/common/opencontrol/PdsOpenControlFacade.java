// Stand-in for the sibling library: bid-opening control. A control detail (pds_opencontroldetail)
// records which bill of a project the control applies to. The project's open schemes (pds_openscheme:
// project, schemetype, openrole/encryptrole roles, opennum/encryptnum) say who opens: the current user must be a
// project member (src_project_man of the project: entryentity bidder, bizrole) in one of the open roles.
package kd.scm.pds.common.opencontrol;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.MultiBasedataUtils;

public class PdsOpenControlFacade {

    public static void createControlDetail(ExtPluginContext context) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("pds_opencontroldetail");
        detail.set("project", context.getProjectObj());
        detail.set("entitykey", context.getEntityId());
        detail.set("billid", context.getBillObj().getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {detail});
    }

    /** The open control of the bill's project (the bill carries the project's id). */
    public static PdsOpenControlContext isNeedOpenCtlValidate(DynamicObject billObj, Object openType) {
        PdsOpenControlContext context = new PdsOpenControlContext();
        context.setBillObj(billObj);
        for (DynamicObject scheme : BusinessDataServiceHelper.load("pds_openscheme", "id",
                new QFilter("project", "=", billObj.getPkValue()).toArray())) {
            context.setScheme(scheme.getString("schemetype"), scheme);
        }
        return context;
    }

    /** Fails when the operation's stage has a scheme and the current user holds none of its open roles in the project. */
    public static PdsOpenControlContext openControlValidate(DynamicObject billObj, String operation, Object arg1, Object arg2, Object arg3) {
        PdsOpenControlContext context = isNeedOpenCtlValidate(billObj, null);
        DynamicObject scheme = "aptopen".equals(operation) ? context.getAptSchemeObj()
                : "bizopen".equals(operation) ? context.getBizSchemeObj() : context.getTecSchemeObj();
        if (scheme == null) {
            return context;
        }
        Set<Long> openRoles = MultiBasedataUtils.getBasedataIdSet(scheme, "openrole");
        DynamicObject members = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_project_man");
        long userId = RequestContext.get().getCurrUserId();
        boolean isOpener = members != null && members.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> row.getLong("bidder.id") == userId && openRoles.contains(row.getLong("bizrole.id")));
        if (!isOpener) {
            context.fail("当前用户不是开标方案中开标角色的项目成员，不允许开标。");
        }
        return context;
    }
}
