// Stand-in for the sibling library: exchange rates of entry rows, from stored bd_exrate objects (currency,
// loccurr, exrate). A row quoted in another currency than its local one takes the rate; a missing rate is noted.
package kd.scm.pds.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class SrcExchangeRateUtils {

    /** Sets the row's exrate, or adds "currency-local currency;" to the message once when no rate is stored. */
    public static void getExchangeRate(DynamicObject row, StringBuilder message, Map<String, Object> cache) {
        long currencyId = row.getLong("currency.id");
        long locCurrId = row.getLong("loccurr.id");
        if (currencyId == 0 || locCurrId == 0 || currencyId == locCurrId) {
            return;
        }
        String key = currencyId + "-" + locCurrId;
        if (!cache.containsKey(key)) {
            List<DynamicObject> rates = Query.objects("bd_exrate",
                    new QFilter("currency", "=", currencyId).and("loccurr", "=", locCurrId).toArray(), null);
            cache.put(key, rates.isEmpty() ? null : rates.get(0).get("exrate"));
            if (rates.isEmpty()) {
                message.append(row.getString("currency.name")).append('-').append(row.getString("loccurr.name")).append(';');
            }
        }
        if (cache.get(key) != null) {
            row.set("exrate", cache.get(key));
        }
    }
}
