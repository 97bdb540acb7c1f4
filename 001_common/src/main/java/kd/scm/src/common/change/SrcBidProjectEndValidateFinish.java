/*
 * Rejects a termination or bid-void change when its project already sits at the finished node; a
 * change without a project fails with no message set.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.PdsBizNodeEnums;

/**
 * 终止或废标变更时校验
 *   	若项目已经变更到结束节点，则不允许执行终止或废标变更
 */
public class SrcBidProjectEndValidateFinish implements IDataValidateService {
	private static final long serialVersionUID = 1L;

	@Override
	public ValidateResult validate(ValidateEvent validateEvent) {
		ValidateResult result = new ValidateResult();

		DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
		if(null == projectObj){
			result.setSuccess(false);
		}else{
			// Only the current node's number is compared; any node other than FINISHED leaves the
			// result as created.
			String currentNode = projectObj.getString("currentnode.number");
			if (PdsBizNodeEnums.FINISHED.getValue().equals(currentNode)) {
				result.setMessage(ResManager.loadKDString("当前项目已完成，不允许终止或废标。", "SrcBidProjectEndValidateFinish_0", "scm-src-common"));
				result.setSuccess(false);
			}
		}
		
		return result;
	}
	
}
