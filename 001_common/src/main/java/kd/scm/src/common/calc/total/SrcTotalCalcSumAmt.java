/*
 * Computes the header totals of a bill, the pre-tax sum and the tax-inclusive sum, from the
 * purchase-list rows already loaded into SrcCalcContext. Each row adds its amount under one of
 * three rules: decision amounts, confirmed-quantity ratio, or order ratio. The totals are then
 * converted with the local-currency precision and written onto a freshly loaded bill. That bill is
 * published through context.setBillObjs for saving by later steps.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 表头-计算汇总金额
 */
public class SrcTotalCalcSumAmt implements ISrcTotalProcess {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {

        DynamicObject[] purlistObjs = context.getPurlistObjs();
        // With no rows the method returns before setBillObjs, so the bill totals are left
        // untouched rather than reset to zero.
        if (purlistObjs == null || purlistObjs.length == 0) {
            return;
        }
        // The ratio type is loaded only once and cached on the context, so later steps in the same
        // run reuse it. A missing "ratiotype" value falls back to "1", which selects the
        // order-ratio rule below.
        if (null == context.getRatioType()) {
            DynamicObject ratioRuleObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getBillId()), "src_project_rule");
            context.setRatioType(PdsCommonUtils.object2String(ratioRuleObj.get("ratiotype"), "1"));
        }
        // The decision-amount flag from the global custom map takes priority over the ratio type
        // in the loop below.
        boolean isByDecision = PdsCommonUtils.object2Boolean(context.getGlobalContext().getCustomMap().get("isbydecision"));
        // 本位币精度
        Map<String, Integer> precisionMap = new HashMap<>(2);
        // Both keys are seeded with zero so calcSumAmount can always add to an existing value.
        Map<String, BigDecimal> amountMap = new HashMap<>(2);
        amountMap.put("sumamount", BigDecimal.ZERO);
        amountMap.put("sumtaxamount", BigDecimal.ZERO);
        for (DynamicObject purlistObj : purlistObjs) {
            if (isByDecision) {
                // 按照定标金额计算
                calcAmountByDecisionAmount(amountMap, purlistObj);
            } else if ("9".equals(context.getRatioType())) {
                // 按照确认数量比例和本位币金额计算
                calcAmountByCfmQty(amountMap, purlistObj);
            } else {
                // 按照配单比例和本位币金额计算
                calcAmountByRatio(amountMap, purlistObj);
            }
        }
        // The sums are built from per-row amounts that were each rounded already, so the total can
        // differ from rounding the raw sum once.
        BigDecimal sumAmount = SrcCurrencyUtil.convertAmountMoneyByCurr(amountMap.get("sumamount"),
                String.valueOf(context.getLocCurrencyId()), precisionMap);
        BigDecimal sumTaxAmount = SrcCurrencyUtil.convertAmountMoneyByCurr(amountMap.get("sumtaxamount"),
                String.valueOf(context.getLocCurrencyId()), precisionMap);
        // Only the two total fields are loaded, so the bill published to the context carries just
        // those values plus its id.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getBillId()), context.getEntityName(), "sumamount,sumtaxamount");
        billObj.set("sumamount", sumAmount);
        billObj.set("sumtaxamount", sumTaxAmount);
        context.setBillObjs(new DynamicObject[]{billObj});
    }

    private void calcAmountByDecisionAmount(Map<String, BigDecimal> amountMap, DynamicObject purlistObj) {
        // Decision amounts are taken directly from "price6" and "price7" with no ratio applied and
        // no rounding.
        BigDecimal amount = purlistObj.getBigDecimal("price6");
        BigDecimal taxAmount = purlistObj.getBigDecimal("price7");
        calcSumAmount(amountMap, amount, taxAmount);
    }

    private void calcAmountByCfmQty(Map<String, BigDecimal> amountMap, DynamicObject purlistObj) {
        int locPrecision = SrcCalcHelper.getPrecision(purlistObj, "loccurr");
        BigDecimal qtyRatio = SrcCalcHelper.getQtyRatio(purlistObj);
        // Each row is rounded to the local-currency precision before it is summed. For example, a
        // quantity ratio of 0.5 and a locamount of 101.25 at precision 2 give 50.625, which
        // HALF_UP rounds to 50.63.
        BigDecimal amount = qtyRatio.multiply(purlistObj.getBigDecimal("locamount")).setScale(locPrecision, RoundingMode.HALF_UP);
        BigDecimal taxAmount = qtyRatio.multiply(purlistObj.getBigDecimal("loctaxamount")).setScale(locPrecision, RoundingMode.HALF_UP);
        calcSumAmount(amountMap, amount, taxAmount);
    }

    private void calcAmountByRatio(Map<String, BigDecimal> amountMap, DynamicObject purlistObj) {
        int locPrecision = SrcCalcHelper.getPrecision(purlistObj, "loccurr");
        BigDecimal orderRatio = SrcCalcHelper.getOrderRatio(purlistObj);
        // Same as the confirmed-quantity rule, but the order ratio scales the local amounts. For
        // example, a ratio of 0.3 and 100.05 at precision 2 give 30.015, which rounds to 30.02.
        BigDecimal amount = orderRatio.multiply(purlistObj.getBigDecimal("locamount"))
                .setScale(locPrecision, RoundingMode.HALF_UP);
        BigDecimal taxAmount = orderRatio.multiply(purlistObj.getBigDecimal("loctaxamount"))
                .setScale(locPrecision, RoundingMode.HALF_UP);
        calcSumAmount(amountMap, amount, taxAmount);
    }

    /**
     * The running totals are kept in the map, so the three rules share one accumulator; a null row
     * amount would throw from BigDecimal.add.
     */
    private void calcSumAmount(Map<String, BigDecimal> amountMap, BigDecimal amount, BigDecimal taxAmount) {
        BigDecimal sumAmount = amountMap.get("sumamount").add(amount);
        BigDecimal sumTaxAmount = amountMap.get("sumtaxamount").add(taxAmount);
        amountMap.put("sumamount", sumAmount);
        amountMap.put("sumtaxamount", sumTaxAmount);
    }
}
