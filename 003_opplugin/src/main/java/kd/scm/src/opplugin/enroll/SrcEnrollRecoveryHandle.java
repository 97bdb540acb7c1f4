/*
 * Undoes a supplier's enrollment when an auto-published enrollment did not succeed. It deletes, in
 * one transaction, the records of the project and supplier that enrollment creates.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;

/**
 * 供应商报名处理器，报错撤销报名
 *
 */
public class SrcEnrollRecoveryHandle implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {

		// Runs only for an auto-publish context that is not successful. Any exception during the
		// deletes marks the transaction for rollback, is logged, and is rethrown as a
		// KDBizException carrying the stack trace.
		if (context.isAutoPublish() && !context.isSucced()) {
			try (TXHandle h = TX.required();) {
				try {
					this.recoveryHandle(context);
				} catch (Exception e) {
					BizLog.log("supplier enroll--" + e.getMessage() + "--" + this.getClass().getName());
					h.markRollback();
					throw new KDBizException(ExceptionUtil.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * The enroll-supplier, invitation and bid-opening-supplier bills are matched on billid, while
	 * the payment, tender and quote bills are matched on project. Both groups are also restricted
	 * to the same supplier id, and the deletes run in the order written.
	 */
	protected void recoveryHandle(PdsEnrollContext context) {
		QFilter billFilter = new QFilter("billid", "=", context.getProjectId());
		billFilter.and("supplier.id", "=", context.getSupplierId());
		DeleteServiceHelper.delete("src_enrollsupplier", billFilter.toArray());
		DeleteServiceHelper.delete("src_supplierinvite", billFilter.toArray());
		DeleteServiceHelper.delete("src_bidopensupplier", billFilter.toArray());
		QFilter projectfilter = new QFilter("project", "=", context.getProjectId());
		projectfilter.and("supplier.id", "=", context.getSupplierId());
		DeleteServiceHelper.delete("src_payment", projectfilter.toArray());
		DeleteServiceHelper.delete("tnd_tenderbill", projectfilter.toArray());
		DeleteServiceHelper.delete("tnd_quotebill", projectfilter.toArray());
	}
}
