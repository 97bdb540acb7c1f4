/*
 * Checks, before submit, the share-ratio rows of a bill whose ratio type needs them. The type
 * comes from ratiotype, or from newratiotype on src_ratiotypechg bills, with "1" passed as the
 * fallback. Types 1 and 9 return at once. Otherwise the rows must be non-empty and must have no
 * repeated project/package/purlist combination. Each row's orderratio total must equal 100, and
 * its ranked shares must not rise from one rank to the next. Any failure sets succed false and a
 * message on the shared validatorData; a pass leaves it untouched.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 提交前校验 标的中标份额-比例份额之和为百分百
 */
public class SrcWinRuleRatioHendredValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
	
		DynamicObject billObj = validatorData.getBillObj();
		// 中标份额相关 需要做百分百的校验
		// 获取中标份额
		String fieldName = "ratiotype";
		if (billObj.getDataEntityType().getName().equals("src_ratiotypechg")) {
			fieldName = "newratiotype";
		}
		String pdsRatioType = PdsCommonUtils.object2String(billObj.get(fieldName), "1");
		// For these two types there is no share table to check, so validatorData keeps whatever
		// state the caller gave it.
		if ("1".equals(pdsRatioType) || "9".equals(pdsRatioType)) {
			return;
		} 
		// 其它的 进行加
		DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
	    if (entryentity.size() == 0) {
	    	validatorData.setSucced(false);
	    	validatorData.setMessage(ResManager.loadKDString("份额分配比率的分录不能为空，请先设置。", "SrcWinRuleRatioHendredValidator_0", "scm-src-opplugin", new Object[0]));
	        return;
	    }
		//检查标段重复性
    	Map<String, Object> map = SrmCommonUtil.isRepeatForEntry(entryentity, "project", "package", "purlist");
    	// The returned map carries a boolean under "succed" and text under "message"; a duplicate
    	// ends validation before any ratio is read.
    	if (!(boolean) map.get("succed")) {
    		validatorData.setSucced(false);
			validatorData.setMessage(map.get("message").toString());
            return;
        }
        // Values are compared with compareTo rather than equals, so 100.00 still matches 100
        // despite the different scale.
        BigDecimal hendred = new BigDecimal(100);
        StringBuilder hendredMsg = new StringBuilder();
        int hendredIndex = 0;
        for (int i = 0; i < entryentity.size(); i++) {
            hendredIndex = i;
            // A row whose total is wrong skips the ranking check, so each row reports either its
            // total or its ordering, never both.
            if (entryentity.get(i).getBigDecimal("orderratio").compareTo(hendred) != 0) {
                hendredMsg.append(String.format(ResManager.loadKDString("第 %1$s 行的份额之和不是100", "SrcWinRuleRatioHendredValidator_1", "scm-src-opplugin", new Object[0]), i + 1)).append("\n");
            } else {
                // j runs 1 to 9 and compares rank j with rank j+1, covering ranks 1 to 10. For
                // example, rank 2 = 30 and rank 3 = 40 adds the message for ranks 2 and 3, and
                // every such pair adds its own line.
                for (int j = 1; j < 10; j++) {
                    if (entryentity.get(i).getBigDecimal("orderratio" + SrcWinruleUtils.formatInt(j, true)).compareTo(entryentity.get(i).getBigDecimal("orderratio" + SrcWinruleUtils.formatInt(j + 1, true))) < 0) {
                    	hendredMsg.append(String.format(ResManager.loadKDString("第 %1$s 行的 第%2$s名的份额 不能小于 第 %3$s名的份额", "SrcWinRuleRatioHendredValidator_2", "scm-src-opplugin", new Object[0]), hendredIndex + 1, j, j + 1)).append("\n");
                    }
                }
            }
        }
        // Messages from all rows are gathered first, so the user sees every faulty row in one
        // failure.
        if (hendredMsg.length() > 0) {
        	validatorData.setSucced(false);
        	validatorData.setMessage(hendredMsg.toString());
            return;
        }
	}

}
