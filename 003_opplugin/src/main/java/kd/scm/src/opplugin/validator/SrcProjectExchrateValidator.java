/*
 * Makes sure every row of a sourcing project has an exchange rate maintained. The data is marked
 * succeeded first, so a bill whose pentitykey is not src_project passes. Each entryentity row goes
 * to SrcExchangeRateUtils.getExchangeRate with one shared message buffer and cache map. Any text
 * the utility appends fails the validation and is placed in the message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcProjectExchrateValidator implements ISrcValidator {
	@Override
	public void validate(SrcValidatorData validatorData) {
		validatorData.setSucced(true);
		DynamicObject billObj = validatorData.getBillObj();
		String pentityKey = billObj.getString("pentitykey");
		if (!Objects.equals(pentityKey, "src_project"))
			return;
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		StringBuilder currMsgSb = new StringBuilder();
		Map<String,Object> cacheMap = new HashMap<>(8);
		for(DynamicObject row:rows){
			SrcExchangeRateUtils.getExchangeRate(row,currMsgSb,cacheMap);
		}
		if(currMsgSb.length()>0){
			validatorData.setSucced(false);
			validatorData.setMessage(String.format(ResManager.loadKDString(
					"请维护汇率: %1$s", "SrcProjectExchrateValidator_0",
					"scm-src-opplugin"), currMsgSb.toString()));
			return;
		}
	}

}
