/*
 * Blocks submit when the bill has no subject entries, or when any entry's material is disabled or
 * not audited. validate picks the entry collection: for src_preproject it is on the
 * src_demand_comp component, otherwise on the bill itself. It reads material1 for src_demand and
 * src_preproject and material for other bills, and joins one numbered message per bad row.
 * getOnPreparePropertys names the entry fields to load ahead of validation.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistMaterialValidValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	// 额外需要加载属性
	public Set<String> getOnPreparePropertys() {
		// Both material fields are listed, so whichever field validate chooses has its data
		// loaded.
		Set<String> propertys = new HashSet<>(8);
		propertys.add("entryentity");
		propertys.add("entryentity.material");
		propertys.add("entryentity.material1");
		return propertys;
	}

	/**
	 * 验证入口
	 * 
	 */
	@Override
	public void validate(SrcValidatorData context) {
		DynamicObjectCollection rows = null;
		String entityName = context.getBillObj().getDataEntityType().getName();
		// 立项 物料分录在需求分录组件上
		if ("src_preproject".equals(entityName)) {
			DynamicObject compObj = TemplateUtil.getCompData(context.getBillObj(), "src_demand_comp");
			// If the bill has no demand component, rows stays null and the bill is rejected as
			// empty below.
			if (null != compObj) {
				rows = compObj.getDynamicObjectCollection("entryentity");
			}
		} else {
			rows = context.getBillObj().getDynamicObjectCollection("entryentity");
		}
		// A null collection and an empty one both fail with the same message.
		if (null == rows || rows.size() == 0) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("标的分录为空，不允许提交。", "SrcPurlistMaterialValidValidator_2", "scm-src-opplugin",
					new Object[0]));
			return;
		}

		StringJoiner sj = new StringJoiner("\n");
		// i is the 1-based row number and counts every row, including rows with no material, so
		// the third row is reported as "第3行".
		int i = 1;
		String fieldName = "material";
		if ("src_demand".equals(entityName) || "src_preproject".equals(entityName)) {
			fieldName = "material1";
		}
		for (DynamicObject row : rows) {
			DynamicObject materialObj = row.getDynamicObject(fieldName);
			if (null != materialObj) {
				// A material passes only when it is enabled and its status equals the audit value;
				// failing either one reports the row.
				if (!(materialObj.getBoolean("enable")
						&& BillStatusEnum.AUDIT.getVal().equals(materialObj.getString("status")))) {
					sj.add(MessageFormat.format(
							ResManager.loadKDString("第{0}行, {1}已被禁用或未审核，不允许提交。",
									"SrcPurlistMaterialValidValidator_1", "scm-src-opplugin", new Object[0]),
							i, materialObj.getString("name")));
				}
			}
			i++;
		}
		if (StringUtils.isNotBlank(sj.toString())) {
			context.setSucced(false);
			context.setMessage(sj.toString());
		}
	}
}
