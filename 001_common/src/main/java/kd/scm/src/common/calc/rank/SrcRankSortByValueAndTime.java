/*
 * Sorts the context's assessment rows in place, best first, and stores the sorted array back on
 * the context. Before sorting, the purchase-list rows are grouped by supplier, or by supplier and
 * purchase list when the sum type is "3", and each group's earliest delivery and quote dates are
 * put into a map. A shell sort then asks isLargeThen whether one row outranks another. The
 * comparison goes by total score, then business amount, then those per-group dates, which it finds
 * through getKey and getDate. selectSort orders the rows by the same comparison with a selection
 * sort.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 排序(综合评标价-排序) 用于综合-定标
 */
public class SrcRankSortByValueAndTime implements ISrcRankSorter {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        // sortByValueAndTime reorders and returns the array it reads from the context, so setting
        // it back stores the new order.
        DynamicObject[] array = sortByValueAndTime(context);
        context.setAssessArray(array);
    }

    protected DynamicObject[] sortByValueAndTime(SrcCalcContext context) {
        DynamicObject[] ret = context.getAssessArray();
        // An empty array is returned as is, so the purchase-list rows are never grouped.
        if (ret.length == 0) {
            return ret;
        }
        // Fallback dates for rows whose key has no map entry: the latest possible delivery date
        // and the current time, so such a row loses to any row with an earlier known date.
        Date deliverDate = SrcDateUtils.getMaxDate();
        Date quoteDate = TimeServiceHelper.now();
        Map<String, Date> supQuoteTimeMap = getSupValidTime(context);
        shellSort(context, ret, deliverDate, quoteDate, supQuoteTimeMap);
        return ret;
    }

    /**
     * 1、先按总分排序-优先级最高 2、再按商务标排序-优先级第二 3、接着按交易时间排序-优先级第三
     * 
     * @param array
     */
    public void selectSort(SrcCalcContext context, DynamicObject[] array, Date deliverDate, Date quoteDate,
            Map<String, Date> supQuoteTimeMap) {
        int index = 0;
        DynamicObject temp = null;
        // Each pass finds the row that outranks all rows from i onward and swaps it into slot i; n
        // rows take n-1 passes.
        for (int i = 0; i < array.length - 1; i++) {
            index = i;
            for (int j = i + 1; j < array.length; j++) {
                if (isLargeThen(array[j], array[index], context, array, deliverDate, quoteDate, supQuoteTimeMap)) {
                    index = j;
                }
            }
            if (index != i) {
                temp = array[index];
                array[index] = array[i];
                array[i] = temp;
            }
        }
    }

    public void shellSort(SrcCalcContext context, DynamicObject[] array, Date deliverDate, Date quoteDate,
            Map<String, Date> supQuoteTimeMap) {
        DynamicObject temp = null;
        int index = 0;
        // Gaps halve each round, e.g. 5 rows use gap 2 then gap 1; the last round with gap 1 is a
        // plain insertion sort, which finishes the ordering.
        for (int gap = array.length / 2; gap > 0; gap /= 2) {
            for (int i = gap; i < array.length; i++) {
                temp = array[i];
                // Rows that temp outranks shift one gap to the right; the shift stops at the first
                // row temp does not outrank, including a tie, or past the start.
                for (index = i - gap; index >= 0; index -= gap) {
                    if (!isLargeThen(temp, array[index], context, array, deliverDate, quoteDate, supQuoteTimeMap)) {
                        break;
                    }
                    array[index + gap] = array[index];
                }

                // index + gap is the slot freed by the shifts; if nothing moved it equals i and
                // temp is already there.
                if (index + gap != i) {
                    array[index + gap] = temp;
                }
            }
        }
    }

    /**
     * Returns true when obj1 belongs before obj2; the array argument is not read, and each row's
     * dates come from the group map or the given defaults.
     */
    public boolean isLargeThen(DynamicObject obj1, DynamicObject obj2, SrcCalcContext context, DynamicObject[] array,
            Date deliverDate, Date quoteDate, Map<String, Date> supQuoteTimeMap) {
        String key1 = getKey(context, obj1);
        BigDecimal value1 = obj1.getBigDecimal("sumscore");
        BigDecimal bizamount1 = obj1.getBigDecimal("bizamount");
        Date deliverDate1 = getDate(supQuoteTimeMap, key1, "deliverdate", deliverDate);
        Date quoteDate1 = getDate(supQuoteTimeMap, key1, "quotedate", quoteDate);

        String key2 = getKey(context, obj2);
        BigDecimal value2 = obj2.getBigDecimal("sumscore");
        BigDecimal bizamount2 = obj2.getBigDecimal("bizamount");
        Date deliverDate2 = getDate(supQuoteTimeMap, key2, "deliverdate", deliverDate);
        Date quoteDate2 = getDate(supQuoteTimeMap, key2, "quotedate", quoteDate);

        // A higher total score wins outright, before any other field is looked at.
        if (value1.compareTo(value2) > 0) {
            return true;
        }
        // Equal scores with different amounts are decided by amount: rank calc type "2" favours
        // the larger, any other type the smaller, e.g. amounts 100 and 90 put 100 first under "2"
        // and 90 first otherwise.
        if ((value1.compareTo(value2) == 0) && (bizamount1.compareTo(bizamount2) != 0)) {
            if ("2".equals(context.getRankCalcType())) {
                if (bizamount1.compareTo(bizamount2) > 0) {
                    return true;
                }
            } else if (bizamount1.compareTo(bizamount2) < 0) {
                return true;
            }
        }else if ((value1.compareTo(value2) == 0) && (bizamount1.compareTo(
                bizamount2) == 0) && deliverDate1.before(deliverDate2)) {
            // Equal score and amount: the earlier delivery date wins, and if delivery dates are
            // equal the earlier quote date decides.
            return true;
        }else if ((value1.compareTo(value2) == 0) && (bizamount1.compareTo(bizamount2) == 0)
                && deliverDate1.equals(deliverDate2) && quoteDate1.before(quoteDate2)) {
            return true;
        }

        // Any other case, including a lower score, a losing amount or a full tie, returns false
        // and keeps the current order.
        return false;
    }

    /**
     * 转换供应商标识，同时获取更新截止日
     * 
     * @param context
     * @return
     */
    protected Map<String, Date> getSupValidTime(SrcCalcContext context) {
        // Defaults stored for a group in which no row carries the date.
        Date quoteDate = TimeServiceHelper.now();
        Date deliverDate = SrcDateUtils.getMaxDate();
        DynamicObject[] rows = context.getPurlistObjs();
        Map<String, List<DynamicObject>> groupMap = null;
        // Keys match getKey: the supplier id, plus "_" and the purchase-list id under sum type
        // "3"; rows without a positive supplier id are dropped, so their keys fall back to the
        // defaults.
        if ("3".equals(context.getSumType())) {
            // 按物料分组统计
            groupMap = Arrays.asList(rows).stream().filter(e -> e.getLong("supplier.id") > 0)
                    .collect(Collectors.groupingBy(row -> row.getString("supplier.id") + "_" + row.getString("purlist.id")));
        } else {
            groupMap = Arrays.asList(rows).stream().filter(e -> e.getLong("supplier.id") > 0)
                    .collect(Collectors.groupingBy(row -> row.getString("supplier.id")));
        }

        if (groupMap == null || groupMap.size() == 0) {
            return Collections.emptyMap();
        } else {
            Map<String, Date> resultMap = new HashMap<>(groupMap.size());
            for (Map.Entry<String, List<DynamicObject>> groupMapEntry : groupMap.entrySet()) {
                String key = groupMapEntry.getKey();
                List<DynamicObject> list = groupMapEntry.getValue();
                // Earliest non-null delivery date in the group, stored under key_deliverdate.
                Optional<DynamicObject> deliverDateObj = list.stream().filter(row -> Objects.nonNull(row.getDate("deliverdate"))).min(Comparator
                        .comparing(row -> row.getDate("deliverdate")));
                if (deliverDateObj.isPresent()) {
                    resultMap.put(key + '_' + "deliverdate", deliverDateObj.get().getDate("deliverdate"));
                } else {
                    resultMap.put(key + '_' + "deliverdate", deliverDate);
                }

                // Same rule for quote dates, stored under key_quotedate, with the current time as
                // the fallback.
                Optional<DynamicObject> quoteDateObj = list.stream().filter(row -> Objects.nonNull(row.getDate("quotedate"))).min(Comparator
                        .comparing(row -> row.getDate("quotedate")));
                if (quoteDateObj.isPresent()) {
                    resultMap.put(key + '_' + "quotedate", quoteDateObj.get().getDate("quotedate"));
                } else {
                    resultMap.put(key + '_' + "quotedate", quoteDate);
                }
            }
            return resultMap;
        }
    }

    /*
     * 用供应商标识或者物料标识作为供应商key，如果标识为物料做这供应商key，则加上物料标识
     */
    private String getKey(SrcCalcContext context, DynamicObject assessObj) {
        // Assessment rows carry supplier_id and purlist_id; under sum type "3" purlist_id is
        // translated through the context's entry-to-purlist map so the key matches the one built
        // from purchase-list rows.
        String key = assessObj.getString("supplier_id");
        if ("3".equals(context.getSumType())) {
            // 在按物料汇总的情况下，需要添加物料标识，防止漏单
            long purlist_id = assessObj.getLong("purlist_id");
            purlist_id = (Long) context.getEntryid_PurlistidMap().get(purlist_id);
            key = key + '_' + String.valueOf(purlist_id);
        }
        return key;
    }
    
    private Date getDate(Map<String, Date> dateMap,String key, String field,Date defaultDate) {
        // Looks up key_field, e.g. "1001_deliverdate"; a missing entry, which is every lookup when
        // the map is empty, yields the default.
        Object dateObj = dateMap.get(key + '_'+ field);
        if(null == dateObj) {
            return defaultDate;
        }else {
            return (Date)dateObj;
        }
    }
}
