/*
 * Change-handling service that, once a batch decision change is processed, brings the project's
 * src_decision bill in line with the decision flags of its opened src_purlistf7 entries. handle
 * builds two filters on the change bill's project id: one for opened entries flagged decided and
 * one for opened entries not decided. It then audits or unaudits the decision bill depending on
 * the "opkey" parameter. The result is reported as success whenever handle returns normally,
 * whether or not an operation ran.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;

/**
 * 批量定标处理单据变更的结果
 */
public class SrcBatchDecisionHanleDecisionStatus implements IDataHandleService {
	private static final long serialVersionUID = 1L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		// The result starts as a failure with the failure message; both are replaced once the
		// branch below completes.
		HandleResult result = new HandleResult();
		String message = ResManager.loadKDString("变更失败", "SrcBatchDecisionHanleDecisionStatus_0", "scm-src-common");
		result.setSuccess(false);
		result.setMessage(message);

		// 判断处理结果是否全部定标
		DynamicObject bidChangeObj = handleEvent.getObj();
		long projectId = bidChangeObj.getLong("project.id");
		QFilter qfilter_isdecision = new QFilter("project", "=", projectId)
				.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue()).and("isdecision", "=", "1");
		QFilter qfilter_not_decision = new QFilter("project", "=", projectId)
				.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue()).and("isdecision", "=", "0");
		// 执行审核
		if ("audit".equals(handleEvent.getParams().get("opkey"))) {
			// Audits only when every opened entry is decided: at least one decided entry exists
			// and no undecided one does. For example, three opened entries flagged 1, 1 and 0
			// leave the bill as it is.
			if (QueryServiceHelper.exists("src_purlistf7", qfilter_isdecision.toArray())
					&& !QueryServiceHelper.exists("src_purlistf7", qfilter_not_decision.toArray())) {
				decisionAudit(projectId);
			}
		// 执行撤销
		} else {
			// Any opkey other than "audit", null included, takes this path. One undecided opened
			// entry is enough to trigger the unaudit.
			if (QueryServiceHelper.exists("src_purlistf7", qfilter_not_decision.toArray())) {
				decisionUnAudit(projectId);
			}
		}
		message = ResManager.loadKDString("变更成功", "SrcBatchDecisionHanleDecisionStatus_1", "scm-src-common");
		result.setSuccess(true);
		result.setMessage(message);
		return result;
	}

	/**
	 * 执行批量定标的审核操作
	 * 
	 * @param projectId
	 *            寻源项目的id
	 */
	private void decisionAudit(long projectId) {
		// The decision bill is loaded with the project id as its primary key.
		DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(projectId,
				"src_decision");
		// Skips a bill that is already audited. Otherwise it submits the bill and then audits it,
		// in that order, both with isStrict set to "false".
		if (!decisionObj.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("isStrict", "false");
			OperationServiceHelper.executeOperate("submit", "src_decision",
					new Long[] { Long.valueOf(decisionObj.getLong("id")) }, operateOption);
			OperationServiceHelper.executeOperate("audit", "src_decision",
					new Long[] { Long.valueOf(decisionObj.getLong("id")) }, operateOption);
		}
	}

	/**
	 * 执行批量定标的撤销操作
	 * 
	 * @param projectId
	 *            寻源项目的id
	 */
	private void decisionUnAudit(long projectId) {
		DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(projectId,
				"src_decision");
		// Only a bill not already in saved status is unaudited, with the same non-strict option.
		if (!decisionObj.getString("billstatus").equals(BillStatusEnum.SAVE.getVal())) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("isStrict", "false");
			OperationServiceHelper.executeOperate("unaudit", "src_decision",
					new Long[] { Long.valueOf(decisionObj.getLong("id")) }, operateOption);
		}
	}
}
