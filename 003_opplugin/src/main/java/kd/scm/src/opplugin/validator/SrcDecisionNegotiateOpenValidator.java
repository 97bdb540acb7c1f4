/*
 * Stops a submission while any src_negotiatebill of the project still has isquotebidopen set to
 * "0". validate delegates to the protected verifyNegotiateOpenStatus, which subclasses can call or
 * override. On a pass the context is left unchanged.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 定标情况登记-谈判开标状态校验器
 *
 */
public class SrcDecisionNegotiateOpenValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		verifyNegotiateOpenStatus(context);

	}

	protected void verifyNegotiateOpenStatus(SrcValidatorData context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("isquotebidopen", "=", "0");
		// A single unopened negotiation bill is enough to fail the whole project.
		if (QueryServiceHelper.exists("src_negotiatebill", qfilter.toArray())) {
			context.setMessage(ResManager.loadKDString("该项目关联的议价单没有全部开标，请先开标处理后，再提交。",
                    "SrcDecisionNegotiateOpenValidator_0", "scm-src-opplugin", new Object[] {}));
			context.setSucced(false);
		}
	}
}
