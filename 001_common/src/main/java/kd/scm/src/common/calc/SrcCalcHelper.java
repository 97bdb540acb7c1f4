/*
 * Builds the calculation context for a bill and provides arithmetic helpers that stages apply to
 * purchase-list rows. createContext loads the bill, falls back to reading the id as a project id,
 * and then loads all purchase-list rows and bid-assessment results of that project into the
 * context. The nested SrcCalcLocalAmount converts row prices and amounts to local currency, while
 * the static helpers derive ratios and currency precision. getAllProjectIds extends a decision
 * summary's id list with the summary's projects.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 综合计算公共方法
 */
public class SrcCalcHelper {

    /** 本位币精度缺省值 */
    private static final int DEFAULT_PRECISION = 2;

    /**
     * 创建单据的计算上下文：单据所属项目、本位币、采购清单和评标汇总结果
     *
     * @param entityName 单据标识
     * @param billId 单据id
     * @param globalContext 全局上下文
     * @param isResetPurlist 是否回写采购清单
     * @return
     */
    public static SrcCalcContext createContext(String entityName, long billId, SrcGlobalCalcContext globalContext,
            boolean isResetPurlist) {
        SrcCalcContext context = new SrcCalcContext();
        context.setEntityName(entityName);
        context.setBillId(billId);
        context.setGlobalContext(globalContext);
        context.setResetPurlist(isResetPurlist);
        // billId is first read as an id of entityName, and the bill may be absent.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, entityName);
        // 汇总方式取自单据的 sumtype（3 为按物料汇总排名）
        context.setSumType(billObj == null ? null : billObj.getString("sumtype"));
        DynamicObject projectObj = billObj == null ? null : billObj.getDynamicObject("project");
        // When the bill is missing or has no project, billId itself is tried as a project id,
        // which covers a call made with a project id.
        if (projectObj == null) {
            projectObj = BusinessDataServiceHelper.loadSingle(billId, "src_project");
        }
        // If no project is found either, billId still serves as the project id for the queries
        // below.
        long projectId = projectObj == null ? billId : projectObj.getLong("id");
        context.setProjectObj(projectObj);
        if (projectObj != null) {
            context.setSourcetype(projectObj.getString("sourcetype.number"));
            context.setLocCurrencyId(projectObj.getLong("loccurr.id"));
        }
        // Loaded in two steps, ids by filter and then full objects by id with the complete entity
        // type, so every field of each row is available to the stages.
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", "id",
                new QFilter("project", "=", projectId).toArray());
        purlistObjs = BusinessDataServiceHelper.load(Arrays.stream(purlistObjs).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("src_purlistf7"));
        context.setPurlistObjs(purlistObjs);
        for (DynamicObject purlistObj : purlistObjs) {
            // The key is the row's own id and the value is its purlist.id.
            context.getEntryid_PurlistidMap().put(purlistObj.getLong("id"), purlistObj.getLong("purlist.id"));
        }
        // Assessment results are plain query rows with aliased columns such as supplier_id, so
        // stages read those aliases, not nested fields.
        List<DynamicObject> assessList = QueryServiceHelper.query("src_bidassess_biz",
                "billid,supplier.id supplier_id,package.id package_id,purlist.id purlist_id,sumscore,bizamount,rank,result",
                new QFilter("billid", "=", projectId).toArray());
        context.setAllAssessList(assessList);
        // The array and the list hold the same rows.
        context.setAssessArray(assessList.toArray(new DynamicObject[0]));
        return context;
    }

    /**
     * 本位币单价与金额的计算
     */
    public static SrcCalcLocalAmount getCalcLocalAmountInstance() {
        // Returns a new instance on each call.
        return new SrcCalcLocalAmount();
    }

    /**
     * 本位币单价与金额：采购清单分录的单价、含税单价、金额、含税金额乘以汇率(exrate)，按本位币精度四舍五入
     */
    public static class SrcCalcLocalAmount {

        public void calcLocalPriceAndAmount(SrcCalcContext context) {
            // Changes the context's rows in place; nothing is saved here.
            for (DynamicObject purlistObj : context.getPurlistObjs()) {
                BigDecimal exrate = purlistObj.getBigDecimal("exrate");
                // The precision comes from each row's own loccurr, with a default of 2 when that
                // is unset.
                int precision = getPrecision(purlistObj, "loccurr");
                purlistObj.set("locprice", purlistObj.getBigDecimal("price").multiply(exrate));
                purlistObj.set("loctaxprice", purlistObj.getBigDecimal("taxprice").multiply(exrate));
                // Unit prices stay unrounded and only the amounts are rounded. For example, amount
                // 10.005 with exrate 1 and precision 2 becomes 10.01.
                purlistObj.set("locamount", purlistObj.getBigDecimal("amount").multiply(exrate).setScale(precision, RoundingMode.HALF_UP));
                purlistObj.set("loctaxamount", purlistObj.getBigDecimal("taxamount").multiply(exrate).setScale(precision, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 定标汇总单：加入汇总单各分录的项目
     *
     * @param billIds 第一个为汇总单id
     */
    public static void getAllProjectIds(List<Long> billIds) {
        // billIds must be non-empty and mutable, and its first element is read as a
        // decision-summary id.
        DynamicObject sumObj = BusinessDataServiceHelper.loadSingle(billIds.get(0), "src_decision_sum");
        if (sumObj == null) {
            return;
        }
        for (DynamicObject row : sumObj.getDynamicObjectCollection("entryentity")) {
            long projectId = row.getLong("project.id");
            // Zero ids and ids already in the list are skipped, so each project is added once; the
            // list grows in place.
            if (projectId != 0L && !billIds.contains(projectId)) {
                billIds.add(projectId);
            }
        }
    }

    /**
     * 配单比例：orderratio 为百分数
     */
    public static BigDecimal getOrderRatio(DynamicObject purlistObj) {
        // For example, 25 becomes 0.25; dividing by 100 always gives an exact decimal, so the
        // divide without a scale cannot throw.
        return purlistObj.getBigDecimal("orderratio").divide(BigDecimal.valueOf(100));
    }

    /**
     * 确认数量比例：确认数量/数量，数量为零时为零
     */
    public static BigDecimal getQtyRatio(DynamicObject purlistObj) {
        BigDecimal qty = purlistObj.getBigDecimal("qty");
        // A zero quantity returns zero instead of dividing by zero.
        if (qty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Kept to 10 decimals with half-up rounding; for example, cfmqty 1 of qty 3 gives
        // 0.3333333333.
        return purlistObj.getBigDecimal("cfmqty").divide(qty, 10, RoundingMode.HALF_UP);
    }

    /**
     * 币别字段的金额精度，未设置币别时为 2
     */
    public static int getPrecision(DynamicObject obj, String currencyKey) {
        DynamicObject currency = obj.getDynamicObject(currencyKey);
        // A missing currency, or a currency without a precision value, falls back to 2.
        if (currency == null || currency.get("amtprecision") == null) {
            return DEFAULT_PRECISION;
        }
        return currency.getInt("amtprecision");
    }
}
