/*
 * In return-bid mode, rolls the project's evaluation nodes back to unaudited, from pre-decision
 * down to both aptitude audits, and retries the ones that fail. Nodes already undone are
 * remembered across rounds, so each is unaudited at most once. If any node still fails in the
 * fifth round, the result carries a failure message.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description 采购重新投标变更将业务节点退回到未审核状态服务接口。
 */
public class SrcRetenderUpdateNodeStatus implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject compObj = getCompObj(handleEvent, "src_retender");
        // Only return-bid mode touches the nodes; plain re-bid mode returns the default result.
        if (!compObj.getBoolean("isreturnbid")) {
            return result;
        }
        long projectId = handleEvent.getObj().getLong("project.id");
        DynamicObject projectObj = getProjectObj(handleEvent, "src_project");
        List<String> bizNodeList = new ArrayList<>(8);
        // Holds the nodes already unaudited so later rounds skip them.
        List<String> succedList = new ArrayList<>(8);

        bizNodeList.add("src_predecision");
        bizNodeList.add("src_compare");
        bizNodeList.add("src_scorertask");
        bizNodeList.add("src_bidassess");
        bizNodeList.add("src_aptitudeaudit2");
        bizNodeList.add("src_aptitudeaudit");

        //逐个节点反审核，失败的节点在下一轮重试，最多5轮。
        boolean isSucced = true;
        // For example, if src_compare fails in round one while the rest succeed, round two retries
        // only src_compare, and its success ends the loop.
        for (int i = 0; i < 5; i++) {
            // Reset each round, so only failures in the final round decide the outcome.
            isSucced = true;
            for (String entityName : bizNodeList) {
                if (succedList.contains(entityName)) {
                    continue;
                }
                OperationResult opResult = PdsCommonUtils.unAuditCurrentNode(projectId, projectObj, entityName);

                // A null result counts as neither success nor failure: the node is not added to
                // the done list, so it is tried again in any later round but never causes the
                // change to fail.
                if (null == opResult) {
                    continue;
                }
                if (opResult.isSuccess()) {
                    succedList.add(entityName);
                } else {
                    isSucced = false;
                }
            }
            if (isSucced) {
                break;
            }
        }
        if (!isSucced) {
            result.setSuccess(false);
            String message = ResManager.loadKDString("本项目有业务节点无法回退到未审核状态，退回重新投标失败。", "SrcRetenderUpdateNodeStatus_0",
                    "scm-src-common", new Object[0]);
            result.setMessage(message);
        }
        return result;
    }
}
