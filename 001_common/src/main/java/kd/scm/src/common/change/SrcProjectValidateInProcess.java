/*
 * Blocks terminating a project while the project is in workflow approval. The one exception is
 * when the bill at the current approval node is still in staging status. A bill without a project
 * passes. Otherwise, while the project is in a workflow, the current node is read from the
 * "src_projectf7" view. The status of that node's bill is then queried by the project id.
 */
package kd.scm.src.common.change;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.enums.SrcProjectEnum;

/**
 * 终止项目检查工作流是否在运行中
 */
public class SrcProjectValidateInProcess implements IDataValidateService {

    private static final long serialVersionUID = 8105048160440963722L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {

        ValidateResult result = new ValidateResult();

        DynamicObject projectObj = validateEvent.getObj().getDynamicObject("project");
        if (null == projectObj) {
            // Without a project there is no workflow to check, so validation passes.
            result.setSuccess(true);
            return result;
        }
        // The primary key is converted to a long and then used as a string for the workflow
        // lookup.
        long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
        //检查工作流中是否在审批
        if (WorkflowServiceHelper.inProcess(String.valueOf(projectId))) {
            // 根据项目查询当前审批节点
            DynamicObject projectF7Obj = BusinessDataServiceHelper.loadSingle(projectId, "src_projectf7");
            // The current node's business object number names the entity to query next. It is null
            // when no current node is set.
            String currNodeNumber = Optional.ofNullable(projectF7Obj.getDynamicObject("currentnode"))
                    .map(obj -> obj.getString("bizobject.number")).orElse(null);

            //当前节点单据为暂存状态时不视为审批中
            if (Objects.nonNull(currNodeNumber)) {
                // The node's bill is looked up by the project id, so this query relies on that
                // bill sharing the project's id.
                DynamicObject obj = QueryServiceHelper.queryOne(
                        currNodeNumber
                        , "billstatus"
                        , new QFilter[]{new QFilter("id", "=", projectId)});
                // A staging bill returns the result without a failure being set.
                if (Objects.equals(obj.getString("billstatus"), SrcProjectEnum.STAGING.getCode())) {
                    return result;
                }
            }
            // Reached when the node bill is not staging or no current node is known, and
            // termination is refused.
            result.setMessage(ResManager.loadKDString("本项目正在工作流审批中，请撤销或完成审批后再终止项目。", "SrcProjectValidateInProcess_0", "scm-src-common"));
            result.setSuccess(false);
        }
        return result;
    }
}
