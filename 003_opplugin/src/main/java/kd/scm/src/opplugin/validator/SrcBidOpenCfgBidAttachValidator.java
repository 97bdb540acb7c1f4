/*
 * When the score type is "2", requires that every row of the bill's entryentity carries at least
 * one bidattach attachment. Each offending row is reported by its 1-based number.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 寻源类型评分设置校验
 * 
 */
public class SrcBidOpenCfgBidAttachValidator  implements ISrcValidator {

	private static final long serialVersionUID = 1L ;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();

		String scoretype = billObj.getString("scoretype");
		// A null score type, any value other than "2", or an empty row list all pass without a
		// message.
		if (null == scoretype ) {
            return;
        }
		if(!"2".equals(scoretype)) {
			return;
		}

		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if(null == rows || rows.size() == 0) {
			return;
		}
		StringBuilder message = new StringBuilder();
		for(int i = 0;i< rows.size();i++) {
			DynamicObject row = rows.get(i);
			DynamicObjectCollection bidattach = row.getDynamicObjectCollection("bidattach");
			if(bidattach==null || bidattach.size()==0) {
				// Messages are concatenated, with their trailing spaces as the separator; if rows
				// 1 and 3 lack attachments, two messages numbered 1 and 3 are produced.
				message.append(String.format(ResManager.loadKDString("评标设置：第%s行未上传评标方案(线下)  ","SrcBidOpenCfgBidAttachValidator_3", "scm-src-opplugin"), i+1));
			}
		}
		if(message.length() > 0) {
			context.setSucced(false);
			context.setMessage(message.toString());
			return;
		}
	}

}
