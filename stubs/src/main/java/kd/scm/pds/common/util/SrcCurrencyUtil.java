// Stand-in for the sibling library: amounts rounded to a currency's precision (bd_currency.amtprecision, default 2).
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Values;

public class SrcCurrencyUtil {

    /** Rounds half-up to the currency's precision; precisions read once are kept in the map by currency id. */
    public static BigDecimal convertAmountMoneyByCurr(BigDecimal amount, String currencyId, Map<String, Integer> precisionMap) {
        Integer precision = precisionMap.computeIfAbsent(currencyId, id -> {
            DynamicObject currency = BusinessDataServiceHelper.loadSingle(Values.toLong(id), "bd_currency");
            return currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
        });
        return amount == null ? null : amount.setScale(precision, RoundingMode.HALF_UP);
    }
}
