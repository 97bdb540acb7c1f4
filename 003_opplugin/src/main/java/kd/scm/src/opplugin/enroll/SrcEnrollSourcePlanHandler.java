/*
 * After a successful enrollment, updates the project's sourcing plan for the APPLY node, spanning
 * from the project's createtime to the current time.
 */
package kd.scm.src.opplugin.enroll;

import java.util.Date;

import kd.bos.logging.BizLog;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsSourcePlanUtils;

/**
 * 供应商报名处理器，更新项目的寻源计划信息
 *
 */
public class SrcEnrollSourcePlanHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext args) {

		if (args.isSucced()) {
			ExtPluginContext context = new ExtPluginContext();
			context.setProjectId(args.getProjectId());
			context.setProjectObj(args.getProjectObj());
			// A failing plan update is only logged, so the enrollment still goes on without the
			// plan change.
			try {
				this.updateSourcePlan(context);
			} catch (Exception e) {
				BizLog.log("supplier enroll--" + e.getMessage() + "--" + this.getClass().getName());
			}
		}
	}

	public void updateSourcePlan(ExtPluginContext context) {

		long projectId = context.getProjectId();
		Date beginDate = context.getProjectObj().getDate("createtime");
		Date endDate = TimeServiceHelper.now();
		// The APPLY node id is passed with the project createtime as the begin and
		// TimeServiceHelper.now() as the end, and fixed values fill the remaining arguments.
		PdsSourcePlanUtils.updatePlan(projectId, PdsBizNodeEnums.APPLY.getId(), beginDate, endDate, true, 0L,
				null, null);
	}
}
