// Stand-in for the sibling library: budget control of a project's decision. The control is the stored
// configuration row (pds_validatorconfig) whose "validator" is the checking class: "budgetfield" names the
// project's budget field (default budgetamount), "amountfield" the decided amount (default taxamount) summed
// over the project's winning purchase-list rows (src_purlistf7, result 1, not discarded).
package kd.scm.pds.common.conform;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Values;

public class PdsConformUtils {

    /** The configuration row's fields as texts; empty when the validator has no row. */
    public static Map<String, String> getBudgetControlMap(String entityName, String validatorName) {
        Map<String, String> controlMap = new LinkedHashMap<>();
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("validator", "=", validatorName).toArray());
        if (config != null) {
            config.values().forEach((key, value) -> {
                if (!"id".equals(key) && value != null) {
                    controlMap.put(key, String.valueOf(Values.plain(value)));
                }
            });
        }
        return controlMap;
    }

    /** The project's budget: its field named by "budgetfield"; null without a control or a budget. */
    public static BigDecimal getBudgetAmount(long projectId, Map<String, String> controlMap) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        return controlMap.isEmpty() || project == null ? null : Values.toBigDecimal(project.get(controlMap.getOrDefault("budgetfield", "budgetamount")));
    }

    /** The decided amount under the "amountfield" name: the sum over the winning rows. */
    public static Map<String, BigDecimal> getDecisionAmount(long projectId, Map<String, String> controlMap) {
        String field = controlMap.getOrDefault("amountfield", "taxamount");
        QFilter filter = new QFilter("project", "=", projectId).and("result", "=", "1").and("isdiscarded", "=", "0");
        BigDecimal sum = QueryServiceHelper.query("src_purlistf7", field, filter.toArray()).stream()
                .map(row -> row.getBigDecimal(field)).filter(amount -> amount != null).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        amounts.put(field, sum);
        return amounts;
    }

    /** One line for each decided amount above the budget; empty without a control or a budget. */
    public static StringBuilder budgetVerify(Map<String, String> controlMap, Map<String, BigDecimal> decisionAmtMap, BigDecimal budgetAmount) {
        StringBuilder message = new StringBuilder();
        if (controlMap.isEmpty() || budgetAmount == null) {
            return message;
        }
        decisionAmtMap.forEach((field, amount) -> {
            if (amount.compareTo(budgetAmount) > 0) {
                message.append(String.format("定标金额(%s)超出预算金额(%s)。", amount.stripTrailingZeros().toPlainString(),
                        budgetAmount.stripTrailingZeros().toPlainString()));
            }
        });
        return message;
    }
}
