/*
 * Rejects a termination or bid-void change when a contract under its project has been pushed; a
 * change without a project fails with no message set.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * 终止或废标变更时校验
 *		若项目下的合同已经下推，则不允许执行终止或废标变更
 */
public class SrcBidProjectEndValidatePush implements IDataValidateService {
	private static final long serialVersionUID = 8105048160440963722L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();

		DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
		if(null == projectObj){
			result.setSuccess(false);
		}else{
			// 判断项目下是否有合同已下推
			String message = SrcContractUtils.contractHasPush(projectObj);
			// Any non-null text from contractHasPush becomes the failure message; null lets the
			// change pass.
			if(null != message){
				result.setMessage(message);
				result.setSuccess(false);
			}
		}
		
		return result;
	}
	
}
