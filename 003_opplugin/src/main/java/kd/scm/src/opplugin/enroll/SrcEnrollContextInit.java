/*
 * Fills the shared PdsEnrollContext from the enrollment bill: project id, supplier id, package
 * rows and management type, plus the fully loaded project. It also records whether the project's
 * sourcing flow publishes automatically. The isSucced and isAutoPublish values it leaves on the
 * context are what the other enrollment handlers in this package test before acting.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 供应商报名处理器，初始化参数信息
 *
 */
public class SrcEnrollContextInit implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {

		this.initEnrollContext(context);
	}

	private void initEnrollContext(PdsEnrollContext context) {
		long projectId = context.getBillObj().getLong("project.id");
		long supplierId = context.getBillObj().getLong("supplier.id");
		DynamicObjectCollection packageObjs = context.getBillObj().getDynamicObjectCollection("enrollpackage");
		String manageType = context.getBillObj().getString("project.managetype");
		// A zero project or supplier id, or a null or empty enrollpackage collection, marks the
		// context failed, stores and logs the message, and leaves the remaining context fields
		// unset.
		if (projectId == 0 || supplierId == 0 || packageObjs == null || packageObjs.size() == 0) {
			context.setSucced(false);
			String message = ResManager.loadKDString("寻源项目、供应商、标段 不能为空。", "SrcEnrollContextInit_0", "scm-src-opplugin",
					new Object[0]);
			context.setMessage(message);
			BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
			return;
		}
		context.setProjectId(projectId);
		context.setProjectObj(
				BusinessDataServiceHelper.loadSingle(projectId, "src_project"));
		context.setSupplierId(supplierId);
		context.setPackageObjs(packageObjs);
		context.setManageType(manageType);
		// The auto-publish flag is the pds_flowconfig extension parameter isautopublish of the
		// project's srctype flow, looked up for this project's primary key and converted to a
		// boolean.
		long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));
		boolean isAutoPublish = ExtParameterUtils.convertToBoolen(ExtParameterUtils
				.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isautopublish", false,
						SrmCommonUtil.getPkValue(context.getProjectObj())));
		context.setAutoPublish(isAutoPublish);
	}
}
