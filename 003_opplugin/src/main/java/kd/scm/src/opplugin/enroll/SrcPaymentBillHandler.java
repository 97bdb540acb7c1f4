/*
 * For an auto-published, successful enrollment, creates the project's payment entries through
 * FeeManageUtils. Any other context returns at once, and a failure is logged and rethrown as a
 * KDBizException with the stack trace.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.feemanage.FeeManageUtils;

/**
 * 供应商报名处理器，生成缴费记录
 */
public class SrcPaymentBillHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {

		if (!context.isAutoPublish() || !context.isSucced()) {
			return;
		}
		try {
			FeeManageUtils.createPaymentEntry(context.getProjectId());
		} catch (Exception e) {
			BizLog.log("supplier enroll--" + e.getMessage() + "--" + this.getClass().getName());
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}
	}
}
