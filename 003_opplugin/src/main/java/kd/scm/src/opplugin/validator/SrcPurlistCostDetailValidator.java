/*
 * Blocks a purchase list whose rows still have unprocessed cost details, but only when the
 * sourcing flow of the linked project enables cost details. The isEnableCostDetail flag is read
 * from the flow's extended parameters and defaults to false. Each entryentity row whose costdetail
 * is "0" adds a line with its position, and all lines are set as one message.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistCostDetailValidator implements ISrcValidator {

	private final static long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// 寻源流程id
		long sourceFlowId = billObj.getLong("projectf7.srctype.id");
		Object isEnableObj = ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
				"isEnableCostDetail", false, billObj.getLong("projectf7.id"));
		boolean isEnableCostDetail = ExtParameterUtils.convertToBoolen(isEnableObj);
		if (!isEnableCostDetail) {
			return;
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if (rows.size() == 0) {
			return;
		}
		int index = 0;
		StringBuilder message = new StringBuilder();
		// index advances for every row, not only failing ones, so the reported numbers match row
		// positions. For example, the third row (index 2) is reported as item 3.
		for (DynamicObject row : rows) {
			if ("0".equals(row.getString("costdetail"))) {
				// 文本提示：标的X：成本明细未处理
				message.append(buildMessage(row, index));
			}
			index++;
		}
		if (StringUtils.isNotBlank(message.toString())) {
			context.setSucced(false);
			context.setMessage(message.toString());
		}

	}

	/**
	 * Builds one line holding the 1-based row number, followed by a newline.
	 */
	private StringBuilder buildMessage(DynamicObject row, int index) {
		StringBuilder sb = new StringBuilder();
		sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}：成本明细未处理",
				"SrcPurlistCostDetailValidator_1", "scm-src-opplugin"), (index + 1)));
		sb.append('\n');
		return sb;
	}
}
