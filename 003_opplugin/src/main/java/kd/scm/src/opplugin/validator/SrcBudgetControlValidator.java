/*
 * Compares a project's budget amount with its decision amounts, using rules read from the
 * pds_validatorconfig entry keyed by this class's name. The project id comes from the bill and is
 * passed with that rule map to PdsConformUtils, which fetches both amounts and builds any
 * violation text.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 预算与比价结果-金额校验规则 
 *
 */
public class SrcBudgetControlValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
		Map<String, String> buggetControlMap = PdsConformUtils.getBudgetControlMap("pds_validatorconfig", SrcBudgetControlValidator.class.getName());
		BigDecimal buggetAmount = PdsConformUtils.getBudgetAmount(projectId, buggetControlMap);
		Map<String, BigDecimal> decisionAmtMap = PdsConformUtils.getDecisionAmount(projectId, buggetControlMap);
		StringBuilder message = PdsConformUtils.budgetVerify(buggetControlMap, decisionAmtMap, buggetAmount);
		// An empty builder means no rule was broken, and the context is then left as it was.
		if (message.length() > 0){
			context.setMessage(message.toString());
			context.setSucced(false);
		}
	}
}
