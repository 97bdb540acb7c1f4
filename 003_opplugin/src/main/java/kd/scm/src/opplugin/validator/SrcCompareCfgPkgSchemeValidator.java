/*
 * Fails a bill that has ispkgscheme set but has no rows in entryentity. Bills with the flag off,
 * or with at least one row, pass without touching the context.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 报价比较配置-按标段设置推荐方案校验器
 *
 */
public class SrcCompareCfgPkgSchemeValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject bill = context.getBillObj();
		if (!bill.getBoolean("ispkgscheme")){
			return;
		}
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		// A null collection is treated like an empty one and falls through to the failure below.
		if (null != rows && rows.size() != 0){
			return;
		}
		
		context.setSucced(false);
		context.setMessage(ResManager.loadKDString("按标段设置推荐方案，但标段推荐方案为空", 
				"SrcCompareCfgPkgSchemeValidator_0", "scm-src-opplugin", new Object[] {}));
	}
}
