/*
 * Compares, for each package and purlist, the winning-supplier count in the project's decision
 * with the count its win rule requires. The operator comes from an extension parameter, with "="
 * as the fallback. Decision entries are keyed as "packageId|purlistId|pkgName|matName". Each rule
 * count is looked up from the most specific level with a positive value: purlist, then package,
 * then project. Each mismatch adds a line, and any line fails validation.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 提交前校验 中标供应商数量校验
 */
public class SrcWinSupplierQtyValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		StringBuilder mssage = new StringBuilder();
		long projectId = SrmCommonUtil.getPkValue(validatorData.getBillObj());
		Map<Long, Integer> winruleSupQtyMap = SrcWinruleUtils.getWinruleWinerQtyMap(projectId);
		Map<String, Integer> decisionSupQtyMap = SrcWinruleUtils.getDecisionWinerQtyMap(projectId);
		String compareType = (String) ExtParameterUtils.getExtParameterValueByNumber("pds_validatorconfig", "SYS210", "winSupplierQty", "=");
		for (Map.Entry<String, Integer> entry :decisionSupQtyMap.entrySet() ) {
			// The pipe is escaped because split takes a regex; the key must have four parts.
			String[] keys = entry.getKey().split("\\|");
			long packageId = PdsCommonUtils.object2Long(keys[0]);
			long purlistId = PdsCommonUtils.object2Long(keys[1]);
			String pkgName = keys[2], matName = keys[3];
			int winRuleSupQty = getWinerQty(winruleSupQtyMap,projectId,packageId,purlistId);
			int decisionSupQty = entry.getValue();
			boolean isverifyOk = isVerifyOk(compareType, winRuleSupQty, decisionSupQty);
			if (!isverifyOk) {
				// For the package name "ByItem" the package prefix is left out, so the line starts
				// with the material name.
				if (!"ByItem".equals(pkgName)) mssage.append(pkgName).append("--");
				mssage.append(matName).append(": ");
				mssage.append(String.format(ResManager.loadKDString("定标的中标供应商数量(%1$s), 不符合中标原则的中标供应商数量(%2$s)", "SrcWinSupplierQtyValidator_3", "scm-src-opplugin", new Object[0]),decisionSupQty,winRuleSupQty)).append("\n");
			}
		}
		if (mssage.length() > 0) {
			validatorData.setMessage(mssage.toString());
			validatorData.setSucced(false);
		}
		
	}
	
	/**
	 * The one map holds counts keyed by purlist, package or project id. A missing or zero count
	 * falls through to the next level. For example, purlist 0 and package 3 gives 3.
	 */
	private int getWinerQty(Map<Long, Integer> winruleSupQtyMap,long projectId, long pkgId, long matId) {
		if (null != winruleSupQtyMap.get(matId) && winruleSupQtyMap.get(matId) > 0) return winruleSupQtyMap.get(matId);
		if (null != winruleSupQtyMap.get(pkgId) && winruleSupQtyMap.get(pkgId) > 0) return winruleSupQtyMap.get(pkgId);
		return winruleSupQtyMap.get(projectId); 
	}
	
	/**
	 * A rule count of 0 passes everything, and otherwise a decision count of 0 fails. With ">=",
	 * rule 2 and decision 3 give true.
	 */
	private boolean isVerifyOk(String compareType, int winRuleSupQty, int decisionSupQty) {
		// 中标原则为 全部，都通过
		if (winRuleSupQty == 0) return true;
		// 定标中标供应商数量为0，不通过
		if (decisionSupQty == 0) return  false;
		// 根据校验规则，判断是否通过
		switch (compareType) {
			case ">":
				return decisionSupQty > winRuleSupQty;
			case ">=":
				return decisionSupQty >= winRuleSupQty;
			case "<":
				return decisionSupQty < winRuleSupQty;
			case "<=":
				return decisionSupQty <= winRuleSupQty;
			case "=":
				return decisionSupQty == winRuleSupQty;
			// An operator not listed here lets every row pass.
			default: return true;
		}
	}

}
