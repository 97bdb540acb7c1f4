/*
 * For an auto-published, successful enrollment, reloads the project and has PdsOpenControlFacade
 * create open-control details for it when projectf7.isopencontrol is set. Errors are logged and
 * rethrown as a KDBizException carrying the stack trace.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

/**
 * 供应商报名处理器，创建开标控制明细
 *
 */
public class SrcOpenCtlDetailCreater implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {

		if (context.isAutoPublish() && context.isSucced()) {
			try {
				this.CreateOpenCtlDetail(context);
			} catch (Exception e) {
				BizLog.log("supplier enroll--" + e.getMessage() + "--" + this.getClass().getName());
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}

	public void CreateOpenCtlDetail(PdsEnrollContext context) {
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(),
				"src_project");
		// The reloaded project replaces both the project and the bill object on the shared
		// context. From here on, getBillObj returns the project instead of the enrollment bill,
		// even when open control is off and the method returns early.
		context.setProjectObj(projectObj);
		context.setBillObj(projectObj);
		if (!context.getBillObj().getBoolean("projectf7.isopencontrol")) {
			return;
		}
		ExtPluginContext extContext = new ExtPluginContext();
		extContext.setProjectId(context.getProjectId());
		extContext.setProjectObj(context.getProjectObj());
		extContext.setBillObj(context.getBillObj());
		extContext.setEntityId("src_selectsupplier");
		PdsOpenControlFacade.createControlDetail(extContext);
	}
}
