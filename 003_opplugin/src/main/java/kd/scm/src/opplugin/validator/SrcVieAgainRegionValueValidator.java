/*
 * Requires both the start (viefrom) and the end (vieto) of every bidding-range row in entryentity
 * to be greater than zero. Each bound is checked on its own, so one row can add two messages.
 * Field titles come from PdsVieHelper, using the project's bidding pattern and tax type. All
 * messages are joined into one failed result.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价区间校验：起始值和结束值必须大于0
 *
 */
public class SrcVieAgainRegionValueValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if(CollectionUtils.isEmpty(rows)){
			return;
		}
		// 竞价模式
		String viePattern = null;
		String taxType = null;
		// A failed read of the project fields falls back to pattern "1" and tax type "2" for title
		// lookup.
		try {
			viePattern = billObj.getString("project.viepattern");
			taxType = billObj.getString("project.taxtype");
		} catch (Exception e) {
			viePattern = "1";
			taxType = "2";
		}
		Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);
		int i = 1;
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : rows) {
			// Zero counts as invalid as well as negatives; e.g. viefrom 0 and vieto -1 on row 2
			// produce two row-2 messages.
			if(row.getBigDecimal("viefrom").compareTo(BigDecimal.ZERO) <= 0){
				sb.append(String.format(ResManager.loadKDString("第%1$s行, %2$s 必须大于0。;", "SrcVieAgainRegionValueValidator_2", "scm-src-opplugin", new Object[0]), i, viePatternTitleMap.get("viefrom")));
			}
			if(row.getBigDecimal("vieto").compareTo(BigDecimal.ZERO) <= 0){
				sb.append(String.format(ResManager.loadKDString("第%1$s行, %2$s 必须大于0。;", "SrcVieAgainRegionValueValidator_3", "scm-src-opplugin", new Object[0]), i, viePatternTitleMap.get("vieto")));
			}
			// Row numbers are 1-based positions in entryentity.
			i++;
		}
		if(StringUtils.isNotBlank(sb.toString())){
			context.setSucced(false);
			context.setMessage(sb.toString());
		}
	}

}
