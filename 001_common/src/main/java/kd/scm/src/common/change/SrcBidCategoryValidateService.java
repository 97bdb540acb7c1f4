/*
 * Change validation that only checks that the change bill references a project: a null project
 * rejects the change and any non-null project allows it, with no other field inspected.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

/**
 * 项目变更验证接口
 */
public class SrcBidCategoryValidateService implements IDataValidateService {

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();
		DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
		if(null==projectObj){
			result.setSuccess(false); //不允许单据转变更业务
			return result;
		}
		result.setSuccess(true); // 允许单据转变更业务
		return result;
	}

}
