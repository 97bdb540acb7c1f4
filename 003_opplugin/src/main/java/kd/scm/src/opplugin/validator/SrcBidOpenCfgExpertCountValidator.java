/*
 * Checks that each row of the bill's entryentity has at least as many scorers as its expertcount
 * requires. One line per short row is collected into the failure message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * 专家人数校验器
 *
 */
public class SrcBidOpenCfgExpertCountValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		if (null == context.getBillObj()) {
			return;
		}
		DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
		if (rows == null || rows.size() == 0) {
			return;
		}
		StringBuilder message = new StringBuilder();
		int index = 1;
		for(DynamicObject row:rows){
			// A null or zero expert count means no requirement, and the row is skipped.
			int expertCount = row.get("expertcount") == null?0:row.getInt("expertcount");
			if(expertCount == 0){
				// index is still advanced here so the reported numbers stay equal to each row's
				// 1-based position.
				index++;
				continue;
			}
			DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
			int scorersSize = 0;
			if(CollectionUtils.isEmpty(scorers)){
				scorersSize = 0;
			}else {
				scorersSize = scorers.size();
			}
			// Extra scorers are allowed and only fewer fails; for example, expertcount 3 with 2
			// scorers on the second row yields a line for row 2 showing 2 against 3, ending in a
			// newline.
			if(scorersSize < expertCount){
				message.append(String.format(ResManager.loadKDString("第%1$s行的评委人数(%2$s), 不符合要求(%3$s)%4$s",
						"SrcBidOpenCfgExpertCountValidator_0", "scm-src-opplugin"), index, scorersSize, expertCount,"\n"));
			}
			index++;
		}
		if(StringUtils.isNotBlank(message.toString())){
			context.setSucced(false);
			context.setMessage(message.toString());
			return;
		}
	}

}
