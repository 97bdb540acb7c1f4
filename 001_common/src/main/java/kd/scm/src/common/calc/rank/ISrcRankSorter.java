/*
 * Contract for the ranking stage. process runs in synthCalculate after ratio preparation, and the
 * sort and comparison methods take the array to order along with the dates and the supplier
 * quote-time map an implementation needs.
 */
package kd.scm.src.common.calc.rank;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 排名排序接口：对上下文中的评标结果排序
 */
public interface ISrcRankSorter extends Serializable {

    void process(SrcCalcContext context);

    void selectSort(SrcCalcContext context, DynamicObject[] array, Date deliverDate, Date quoteDate,
            Map<String, Date> supQuoteTimeMap);

    void shellSort(SrcCalcContext context, DynamicObject[] array, Date deliverDate, Date quoteDate,
            Map<String, Date> supQuoteTimeMap);

    boolean isLargeThen(DynamicObject obj1, DynamicObject obj2, SrcCalcContext context, DynamicObject[] array,
            Date deliverDate, Date quoteDate, Map<String, Date> supQuoteTimeMap);
}
