/*
 * Checks bidding-rule consistency in a fixed order, stopping at the first failure. Automatic
 * confirmation needs a planned start date; the extra-time minutes (lasttime) may not exceed the
 * bidding duration; the winner count may not exceed the minimum participant count. Repeat-round
 * entities (src_vie_again, src_vie_again_region) are always checked and take the duration from
 * turnsbidtime. Other bills are checked only when their pentitykey is src_project, and they use
 * bidtime.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 *  竞价规则校验：
 *  
 *      1.自动确认时，预计竞价开始时间不能为空
 *      2.最后几分钟价格变化补计时 不能大于 竞价时长
 *      3.中标供应商数量 不能大于 竞价最低参与供应商数量
 *      
 */
public class SrcVieRuleTimeAndSupNumValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		String entityName = context.getBillObj().getDataEntityType().getName();
		boolean isVieAgain = "src_vie_again".equals(entityName) || "src_vie_again_region".equals(entityName);
		if (!isVieAgain) {
			String pEntityName = context.getBillObj().getString("pentitykey");
			if (!Objects.equals(pEntityName, "src_project")) {
				return;
			}
		}
		// The start date is required only when autoconfirm is on.
		boolean autoConfirm = context.getBillObj().getBoolean("autoconfirm");
		if (autoConfirm) {
			Date planOpenDate = context.getBillObj().getDate("planopendate");
			if (Objects.isNull(planOpenDate)) {
				context.setSucced(false);
				context.setMessage(ResManager.loadKDString("预计竞价开始时间不能为空。",
						"SrcVieRuleTimeAndSupNumValidator_0", "scm-src-opplugin", new Object[0]));
				return;
			}
		}
		// 最后几分钟价格变化补计时(分钟) 应小于等于 “竞价时长(分钟)”
		int lastTime = context.getBillObj().getInt("lasttime");
		int bidTime = isVieAgain ? context.getBillObj().getInt("turnsbidtime") : context.getBillObj().getInt("bidtime");
		// Equal values pass; e.g. lasttime 5 with bidtime 3 fails, and 3 with 3 passes.
		if (lastTime > bidTime) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("最后几分钟价格变化补计时(分钟)应小于等于“竞价时长(分钟)",
					"SrcVieRuleTimeAndSupNumValidator_1", "scm-src-opplugin", new Object[0]));
			return;
		}
		// 中标供应商数量 应小于等于“竞价最低参与供应商数量”
		int bidNumber = context.getBillObj().getInt("bidnumber");
		int winerQty = context.getBillObj().getInt("winerqty");
		// Equal values pass; winerqty 3 with bidnumber 2 fails.
		if (winerQty > bidNumber) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("中标供应商数量应小于等于竞价最低参与供应商数量",
					"SrcVieRuleTimeAndSupNumValidator_2", "scm-src-opplugin", new Object[0]));
			return;
		}
	}

}
