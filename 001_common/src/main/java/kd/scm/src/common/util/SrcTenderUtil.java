/*
 * Builds first-round bills for a project's selected suppliers and checks whether tenders were
 * submitted. createFirstTurnBills groups the supplier rows by supplier. For every project and
 * supplier pair it checks whether a bill of the given entity already exists for round NEGOTIATE00,
 * and if none does, asks SrcPublishUtils to build one from that supplier's rows. createTenderBill
 * and SrcQuoteUtil both call it, each with its own bill entity.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 投标单的公共方法
 */
public class SrcTenderUtil {

    /**
     * 为选中的供应商行生成第一轮(NEGOTIATE00)投标单，分录为其所投标段的采购清单行；已有该轮投标单的供应商不再生成
     *
     * @param projectObjs  项目
     * @param supplierRows 供应商行(supplier, suppliertype, package)
     * @param isSave       是否保存
     * @return 生成的投标单
     */
    public static List<DynamicObject> createTenderBill(DynamicObject[] projectObjs, List<DynamicObject> supplierRows, boolean isSave) {
        List<DynamicObject> bills = createFirstTurnBills("tnd_tenderbill", projectObjs, supplierRows);
        if (isSave) {
            // When isSave is false the bills are returned unsaved and are not persisted here.
            PdsCommonUtils.saveDynamicObjects(bills);
        }
        return bills;
    }

    static List<DynamicObject> createFirstTurnBills(String billName, DynamicObject[] projectObjs, List<DynamicObject> supplierRows) {
        List<DynamicObject> bills = new ArrayList<>();
        // LinkedHashMap keeps suppliers in the order their first row appears, so bills come out in
        // that order; rows for suppliers 7, 8, 7 give groups 7:[row1, row3] and 8:[row2].
        Map<Long, List<DynamicObject>> rowsBySupplier = new LinkedHashMap<>();
        for (DynamicObject row : supplierRows) {
            rowsBySupplier.computeIfAbsent(row.getLong("supplier.id"), k -> new ArrayList<>()).add(row);
        }
        for (DynamicObject projectObj : projectObjs) {
            for (Map.Entry<Long, List<DynamicObject>> entry : rowsBySupplier.entrySet()) {
                QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj)).and("supplier", "=", entry.getKey())
                        .and("turns", "=", QuoteTurnsEnums.NEGOTIATE00.getValue());
                // The check reads saved bills only, so bills built earlier in this call are not
                // seen by it; each supplier still appears once per project because the map holds
                // one entry per supplier.
                if (QueryServiceHelper.exists(billName, qfilter.toArray())) {
                    continue;
                }
                DynamicObject billObj = SrcPublishUtils.createBill(billName, projectObj, entry.getValue());
                if (billObj != null) {
                    billObj.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
                    // Only the first row of the group supplies the supplier type; the other rows
                    // of the same supplier are not read for it.
                    billObj.set("suppliertype", entry.getValue().get(0).get("suppliertype"));
                    bills.add(billObj);
                }
            }
        }
        return bills;
    }

    /**
     * 单据(收费单等)的供应商在其项目下是否已提交投标单(单据状态非暂存)
     *
     * @param billObj 带 project、supplier 的单据
     * @return
     */
    public static boolean isSupplierTendered(DynamicObject billObj) {
        QFilter qfilter = new QFilter("project", "=", billObj.getLong("project.id")).and("supplier", "=", billObj.getLong("supplier.id"))
                .and("billstatus", "!=", "A");
        return QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray());
    }
}
