/*
 * Requires at least one project-leader member when member permission control is on.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 项目成员组件
 */
public class SrcProjectManManagerValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        // 没启用项目成员权限控制参数
        Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
        // Only an explicit false turns the check off; a missing (null) parameter still lets the
        // check run.
        if (null != isbidderAuth && !(Boolean) isbidderAuth) {
            return;
        }
        DynamicObject billObj = context.getBillObj();
        if (null == billObj) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // A bill with no member rows passes, so the leader rule applies only once at least one
        // member exists.
        if (rows == null || rows.size() == 0) {
            return;
        }
        // A member counts as a leader when its bizrole number is SYS001. One such row is enough,
        // and several are not an error.
        List<DynamicObject> projectLeaderList = rows.stream().filter(e -> "SYS001".equals(e.getString("bizrole.number"))).collect(Collectors.toList());
        if (projectLeaderList.size() == 0) {
            context.setSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("启用项目成员权限控制时，项目成员须包含项目负责人角色。",
                    "SrcProjectManManagerValidator_0", "scm-src-opplugin")));
        }
    }
}
