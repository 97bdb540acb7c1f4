/*
 * Pushes audited sourcing demand bills into new src_project bills before the operation's
 * transaction starts. onPreparePropertys loads the fields that the checks and the project builder
 * read. beforeExecuteOperationTransaction cancels the whole push if src_project has no code rule.
 * Otherwise it filters the valid demands through isAllowPush and verifyIsDecisionResult, fills a
 * shared SrcBotpContext, and builds projects through SrcBotpUtils.createProject. The builder's
 * result map then goes back as the custom show parameter of an InteractionContext on the operation
 * result.
 */
package kd.scm.src.opplugin.convert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.srcbotp.SrcBotpContext;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

public class SrcDemandToProjectBOTP extends AbstractOperationServicePlugIn {

	/**
	 * Every field read later by the checks below or by the project builder has to be listed here.
	 * Keys given twice, such as title, collapse into one entry of the set.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		Set<String> fieldSet = new HashSet<>();
		Collections.addAll(fieldSet, new String[] { "billstatus", "purdecision", "decision", "sumamount",
				"sumtaxamount", "entry", "sceneno_des1", "title", "isspecial", "srcemotion", "signingcycle",
				"region", "chassisttype", "currency", "title", "purorg", "busitype", "busiarea", "place",
				"servicetype", "resultstatus", "istemppush", "tempreason" });
		Collections.addAll(fieldSet, new String[] { "entryentityyear", "entryentity", "category3", "category2",
				"indicate1", "amount", "biztype" });
		e.getFieldKeys().addAll(fieldSet);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// When this parameter is true, no demand goes through verifyIsDecisionResult, and only the
		// audit-status check in isAllowPush applies.
		Boolean isdecision = PdsCommonUtils
				.object2Boolean(ParamUtil.getParamObj("0DUM2+6E41IA", "isdecision"));
		// A blank src_project object is built only so the code rule lookup has an entity type and
		// data to evaluate; it is not saved here.
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.newDynamicObject("src_project");
		// 校验是否启动了编码规则
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
				dynamicObject.getDataEntityType().getName(), dynamicObject, (String) null);
		// Without a code rule, the operation is cancelled before any demand is examined, and the
		// message names the project form's display name.
		if (null == codeRule) {
			FormMetadata metaData = PdsMetadataUtil.getFormMetaData("src_project");
			String entityName = metaData.getName().toString();
			e.setCancelMessage(String.format(
					ResManager.loadKDString("请启用%1$s的编码规则，否则无法下推。", "SrcDemandToProjectBOTP_1", "scm-src-opplugin", new Object[0]),
					entityName));
			e.setCancel(true);
			return;
		}
		List<DynamicObject> demandObjs = new ArrayList<>(e.getValidExtDataEntities().size());
		for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
			DynamicObject demandObj = dataEntity.getDataEntity();
			// A rejected demand is skipped and the loop goes on with the others. Each rejection
			// overwrites the cancel message, so the message of the last rejected demand is the one
			// that remains.
			if (isAllowPush(e, demandObj, isdecision)) {
				demandObjs.add(demandObj);
			}

		}
		if (demandObjs.size() > 0) {
			InteractionContext interactionContext = new InteractionContext();
			// 使用业务流程的上下文对象
			SrcBotpContext context = SrcBotpUtils.getContextInstance();
			// 从操作参数获取源类别
			String sourceType = getOption().getVariableValue("sourcetype", null);
			context.setSourceType(sourceType);
			// Entries of the new projects start in the TOQUOTE status.
			context.setEntryStatus(ProjectStatusEnums.TOQUOTE.getValue());
			createProject(demandObjs, interactionContext, context);
			getOperationResult().setInteractionContext(interactionContext);
		}

	}

	/**
	 * Demands without purdecision pass, as do demands with resolution status B or D, and temporary
	 * pushes with a non-empty tempreason. Otherwise, status C gets the rejection message and any
	 * other status gets the pending-review message. For example, purdecision true, status A and
	 * istemppush false returns false with the pending message. This method sets only the message;
	 * the caller sets the cancel flag.
	 */
	private boolean verifyIsDecisionResult(DynamicObject demand, BeforeOperationArgs e) {
		boolean isdecisionresult = demand.getBoolean("purdecision");
		if (!isdecisionresult) {
			return true;
		} else if ("B".equals(demand.getString("resultstatus")) || "D".equals(demand.getString("resultstatus"))) {
			return true;
		} else if (demand.getBoolean("istemppush") && !StringUtils.isEmpty(demand.getString("tempreason"))) { // 允许临时下推
			return true;
		} else {
			if ("C".equals(demand.getString("resultstatus"))) {
				e.setCancelMessage(ResManager.loadKDString("该项目的决议状态为不通过, 不允许下推正式寻源",
						"SrcDemandToProjectBOTP_2", "scm-src-opplugin", new Object[0]));
				return false;
			} else {
				e.setCancelMessage(ResManager.loadKDString(
						"该项目的决议状态为待评审,须设置为临时下推并填写临时下推原因, 否则不允许下推正式寻源", "SrcDemandToProjectBOTP_3", "scm-src-opplugin", new Object[0]));
				return false;
			}
		}
	}

	/**
	 * Only bills whose billstatus is C pass. A failing check sets both the cancel flag and the
	 * message and returns false. The resolution check runs only when isdecision is false, and its
	 * message is kept while this method sets the cancel flag.
	 */
	private boolean isAllowPush(BeforeOperationArgs e, DynamicObject demandObj, Boolean isdecision) {
		String billStatus = demandObj.getString("billstatus");
		if (!StringUtils.equals(billStatus, "C")) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("单据状态不为审核，无法下推寻源立项单", "SrcDemandToProjectBOTP_4", "scm-src-opplugin", new Object[0]));
			return false;
		}

		if (!isdecision && !verifyIsDecisionResult(demandObj, e)) {
			e.setCancel(true);
			return false;
		}
		return true;
	}

	/**
	 * 创建对应的寻源项目
	 * 
	 * @param sourceObjs
	 */
	private void createProject(List<DynamicObject> sourceObjs, InteractionContext interactionContext,
			SrcBotpContext context) {
		// 注入参数
		context.setSourceBill("src_demand");
		// Source and target bill keys, purchase-list template bills and the per-scene templates
		// derived from the demands are all put on the context before SrcBotpUtils.createProject
		// reads it. Afterwards the context's result map is handed to the interaction context.
		context.setTargetBill("src_project");
		context.setSourceObjs(sourceObjs);
		context.setBySceneItem(true);
		context.setPurlistSourceBill("src_demandf7two");
		context.setPurlistTargetBill("src_purlistcomptpl");
		context.setPentitykey("src_project");
		context.setEntitykeys(Collections.singletonList("src_purlist_stand"));
		context.setSceneEntitykeys(SrcBotpUtils.getPurListTpl4Scene(sourceObjs));
		SrcBotpUtils.createProject(context);
		// 得到构建该界面需要的信息、
		interactionContext.setCustShowParameter(context.getResultMap());
	}

}
