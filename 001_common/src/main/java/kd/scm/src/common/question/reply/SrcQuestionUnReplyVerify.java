/*
 * Blocks a reply withdrawal once a set number of minutes has passed since the reply time. The
 * limit comes from the extension parameter "replytime" registered under this class name, with a
 * default of 5. On failure it sets a message that includes the limit and marks the context
 * unsuccessful.
 */
package kd.scm.src.common.question.reply;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.reply.ISrcQuestionUnReplyHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @desc 供应商 撤回校验
 *
 */
public class SrcQuestionUnReplyVerify implements ISrcQuestionUnReplyHandler {

	private static final long serialVersionUID = 1L;

	public void process(PdsQuestionContext context) {
		// 撤回校验操作
		unReplyVerify(context);
	}
	
	/**
	 * 撤回校验操作
	 * @param context
	 */
	protected void unReplyVerify(PdsQuestionContext context) {
		//回复后允许撤回的分钟数，默认5
		int offset = PdsCommonUtils.object2Integer(ExtParameterUtils.getExtParameterValueByPluginname("pds_extplugin", this.getClass().getName(), "replytime", 5));
		
		// A bill without a reply time passes the check unchanged.
		Date replytime = context.getBillObj().getDate("replytime");
		if(replytime != null) {
			Calendar date = Calendar.getInstance();
			date.setTime(replytime);
			// Calendar is lenient by default, so a minute value past 59 rolls into the next hour.
			// A reply at 10:58 with offset 5 sets minute 63, which becomes 11:03.
			date.set(Calendar.MINUTE, date.get(Calendar.MINUTE) + offset);
			Date limitTime = date.getTime();
			//回复时间加允许分钟数早于当前时间时，不允许撤回
			if(limitTime.before(TimeServiceHelper.now())) {
				context.setMessage(String.format(ResManager.loadKDString("回复时间超过%s分钟，不允许撤回", "SrcQuestionUnReplyVerify_0", "scm-src-common", new Object[0]), offset));
				context.setSucced(false);
				return;
			}
		}
		
	}

}
