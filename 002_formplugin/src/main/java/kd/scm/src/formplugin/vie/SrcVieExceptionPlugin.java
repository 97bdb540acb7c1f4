/*
 * Form plugin for the bid exception handling bill, acting only on the "confirm" operation.
 * verifyData first checks the result, the opinion and, for result "F", the delay time. Any failure
 * shows an error and cancels the operation. When all checks pass, a PdsVieContext is built from
 * the form's custom parameters and fields and handed to SrcVieFacade.vieHandle, and any message
 * that handling leaves is shown on the view.
 */
package kd.scm.src.formplugin.vie;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.vie.SrcVieFacade;

import org.apache.commons.lang3.StringUtils;

/**
 * 竞价异常单据处理--表单插件
 */
public class SrcVieExceptionPlugin extends AbstractFormPlugin{

	private static Log log = LogFactory.getLog(SrcVieExceptionPlugin.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
		// Only "confirm" is intercepted; every other operation proceeds untouched.
		switch (operateKey) {
		case "confirm":
			confirm(evt);
			break;
		}
	}

	private void confirm(BeforeDoOperationEventArgs evt) {
		if (this.verifyData(evt)) {
			PdsVieContext context = createVieContext();
			SrcVieFacade.vieHandle(context);
            // The message comes from vieHandle and is shown only when it is non-blank.
            if (!StringUtils.isBlank(context.getMessage())) {
            	context.getView().showMessage(context.getMessage());
            }
		}

		return;
	}

	private boolean verifyData(BeforeDoOperationEventArgs evt) {

		DynamicObject obj = getModel().getDataEntity();
		String result = obj.getString("result");
		if (StringUtils.isBlank(result)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("处理结果不能为空", "SrcVieExceptionPlugin_0", "scm-src-formplugin", new Object[0]));
			evt.setCancel(true);
			return false;
		}
		String opinion = obj.getString("opinion");
		if (StringUtils.isBlank(opinion)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("处理意见不能为空", "SrcVieExceptionPlugin_1", "scm-src-formplugin", new Object[0]));
			evt.setCancel(true);
			return false;
		}
		// Result "F" needs a delay: a delay time of 0 is rejected.
		if ("F".equals(result) && obj.getInt("delaytime") == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("延长时间(分钟)必须大于0",
					"SrcVieExceptionPlugin_2", "scm-src-formplugin", new Object[0]));
			evt.setCancel(true);
			return false;
		}

		return true;
	}

	/**
	 * 根据页面参数和数据创建竞价上下文
	 */
	private PdsVieContext createVieContext() {
		PdsVieContext context = new PdsVieContext();
		context.setView(getView());
		Map<String, Object> paraMap = context.getView().getFormShowParameter().getCustomParams();
		// The "billid" parameter is the project id used to load the bid bill, whose bidstatus then
		// feeds the context.
		context.setProjectId(PdsCommonUtils.object2Long(paraMap.get("billid")));
		DynamicObject viebillObj = PdsVieHelper.getVieBillObj(context.getProjectId());
		context.setVieBillObj(viebillObj);
		context.setBidStatus(viebillObj.getString("bidstatus"));
		// Missing "turns" or "vieturns" parameters fall back to "1".
		context.setTurns(PdsCommonUtils.object2String(paraMap.get("turns"), "1"));
		context.setVieturns(PdsCommonUtils.object2String(paraMap.get("vieturns"), "1"));

		if (null != paraMap.get("bidtime")) {
			// bidtime arrives in minutes and is stored as seconds, so 5 becomes 300; the cast
			// expects an Integer value.
			context.setBidtimes((int) paraMap.get("bidtime") * 60);
		}
		context.setHandleType(getModel().getDataEntity().getString("result"));
		// verifyData has already rejected a blank opinion before this line runs.
		context.setOpinion(getModel().getValue("opinion").toString());
		context.setDelayTimes(getModel().getDataEntity().getInt("delaytime"));
		return context;
	}
}
