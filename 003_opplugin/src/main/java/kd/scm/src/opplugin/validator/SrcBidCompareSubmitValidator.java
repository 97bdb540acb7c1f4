/*
 * Refuses submission while SrcNegotiateUtil reports the project's negotiation as unfinished, and
 * otherwise marks the data as succeeded.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 * 提交时议标校验
 */
public class SrcBidCompareSubmitValidator implements ISrcValidator {

	@Override
	public void validate(SrcValidatorData validatorData) {
		long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
		// An unsaved project with id 0 returns without touching the success flag or the message.
		if (projectId == 0) {
			return;
		}
		/**
		 * 1、 提交时判断议标是否结束，如果没结束则不允许提交
		 */
		if (SrcNegotiateUtil.checkNegIsEnd(projectId, false)) {
			validatorData.setSucced(false);
			validatorData.setMessage(ResManager.loadKDString("议标未结束，不允许提交。","SrcBidCompareSubmitValidator_0", "scm-src-opplugin"));
			return;
		}
		validatorData.setSucced(true);
	}
}
