/*
 * Ensures the estimated total on a decision bill is not below the sum of its sourcing-scene
 * amounts. taxtype chooses between the tax-inclusive pair and the tax-exclusive pair.
 * getOnPreparePropertys names the header totals and entry fields that validate reads, so they are
 * loaded before validation runs. validate then sums the chosen entry column and compares it with
 * the matching header total.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 定标情况确认-金额校验规则
 *
 */
public class SrcDecisionAmountValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<String>(8);
		propertys.add("taxtype");
		propertys.add("sumamount");
		propertys.add("sumtaxamount");
		propertys.add("entry");
		propertys.add("entry.sceneamount");
		propertys.add("entry.scenetaxamount");
		return propertys;
	}
	
	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject obj = validatorData.getBillObj();
		// A missing bill passes rather than failing.
		if (Objects.isNull(obj)) {
			validatorData.setSucced(true);
			return;
		}
		String taxType = obj.getString("taxtype");
		// "1" compares tax-inclusive amounts and "2" tax-exclusive ones; any other value skips
		// both comparisons and passes.
		if (Objects.equals(taxType, "1")) {
			//含税金额
			BigDecimal amount = obj.getBigDecimal("sumtaxamount");
			// The sum starts at zero, so a bill with no entries compares its total against 0; with
			// a total of 100 and scenes of 60 and 50, 100 < 110 fails, while a total of 110
			// passes.
			BigDecimal sumSceneAmount = obj.getDynamicObjectCollection("entry").stream().map(row -> row.getBigDecimal("scenetaxamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			if (amount.compareTo(sumSceneAmount) < 0) {
				validatorData.setMessage(ResManager.loadKDString("预估含税总金额≥寻源场景含税金额之和。",
                        "SrcDecisionAmountValidator_1", "scm-src-opplugin", new Object[] {}));
				validatorData.setSucced(false);
				return;
			}
		} else if (Objects.equals(taxType, "2")) {
			//不含税金额
			BigDecimal amount = obj.getBigDecimal("sumamount");
			BigDecimal sumSceneAmount = obj.getDynamicObjectCollection("entry").stream().map(row -> row.getBigDecimal("sceneamount"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			if (amount.compareTo(sumSceneAmount) < 0) {
				validatorData.setMessage(ResManager.loadKDString("预估未税总金额≥寻源场景未税金额之和。",
                        "SrcDecisionAmountValidator_2", "scm-src-opplugin", new Object[] {}));
				validatorData.setSucced(false);
				return;
			}
		}
		// Reached only when the applicable comparison did not fail.
		validatorData.setSucced(true);
	}
}
