/*
 * Checks every bidding-range row of entryentity and fails when a row whose start (viefrom) and end
 * (vieto) are both positive has a start not below its end. Field titles for the message come from
 * PdsVieHelper, based on the project's bidding pattern and tax type. All row errors are collected
 * into one message.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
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
 * 竞价区间校验：起始值必须小于结束值
 *
 */
public class SrcVieAgainRegionValidator implements ISrcValidator {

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
		// If the project fields cannot be read, pattern "1" and tax type "2" are used so the
		// titles can still be built.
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
			// Rows where either bound is zero or negative are skipped here;
			// SrcVieAgainRegionValueValidator reports those.
			if(row.getBigDecimal("viefrom").compareTo(BigDecimal.ZERO) > 0 && row.getBigDecimal("vieto").compareTo(BigDecimal.ZERO) > 0){
				// Equal bounds also fail: viefrom 5 with vieto 5 gives compareTo 0, which counts
				// as an error.
				if(row.getBigDecimal("viefrom").compareTo(row.getBigDecimal("vieto")) >= 0){
					sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行, {1} 必须小于 {2}。;", "SrcVieAgainRegionValidator_1", "scm-src-opplugin", new Object[0]), i, viePatternTitleMap.get("viefrom"), viePatternTitleMap.get("vieto")));
				}
			}
			// The counter advances for skipped rows too, so the reported number is the row's
			// 1-based position.
			i++;
		}
		if(StringUtils.isNotBlank(sb.toString())){
			context.setSucced(false);
			context.setMessage(sb.toString());
		}
	}

}
