/*
 * Publishes a sourcing project to its invited suppliers by building one tender or quote bill per
 * supplier from the purchase list. autoPublish picks the bill type from a flow config flag and
 * groups the invite rows by supplier. It skips suppliers that already have a bill for the project
 * and passes each remaining group to createBill. The bills built are saved once per project.
 * updatePublishStatus separately marks the given invite rows as published.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 发标的公共方法
 */
public class SrcPublishUtils {

    /**
     * 自动发标：为每个邀请供应商生成一张投标单（寻源流程参数 isbidpublish）或报价单，
     * 分录为该供应商所投标段（无标段时为全部）的采购清单行；已有单据或没有采购清单行的供应商不生成
     *
     * @param projectObjs 项目
     * @param inviteRows  邀请供应商行
     */
    public static void autoPublish(DynamicObject[] projectObjs, List<DynamicObject> inviteRows) {
        for (DynamicObject projectObj : projectObjs) {
            long projectId = SrmCommonUtil.getPkValue(projectObj);
            // isbidpublish true selects tender bills, otherwise quote bills; false is passed as
            // the default.
            boolean isBid = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                    SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype")), "isbidpublish", false, projectId));
            String billName = isBid ? "tnd_tenderbill" : "tnd_quotebill";
            // 按供应商汇总所投标段
            Map<Long, List<DynamicObject>> supplierRows = new LinkedHashMap<>();
            // The same inviteRows list is grouped again for every project in the array.
            for (DynamicObject inviteRow : inviteRows) {
                supplierRows.computeIfAbsent(inviteRow.getLong("supplier.id"), k -> new ArrayList<>()).add(inviteRow);
            }
            List<DynamicObject> bills = new ArrayList<>();
            for (Map.Entry<Long, List<DynamicObject>> entry : supplierRows.entrySet()) {
                QFilter billFilter = new QFilter("project", "=", projectId).and("supplier.id", "=", entry.getKey());
                // The existence check is per project and supplier, so running again does not
                // create a second bill for a supplier that already has one.
                if (QueryServiceHelper.exists(billName, billFilter.toArray())) {
                    continue;
                }
                DynamicObject billObj = createBill(billName, projectObj, entry.getValue());
                // null means no purchase-list rows matched, so that supplier gets no bill.
                if (billObj != null) {
                    bills.add(billObj);
                }
            }
            PdsCommonUtils.saveDynamicObjects(bills);
        }
    }

    static DynamicObject createBill(String billName, DynamicObject projectObj, List<DynamicObject> inviteRows) {
        QFilter purlistFilter = new QFilter("project", "=", projectObj.getPkValue());
        purlistFilter.and("isdiscarded", "=", false);
        List<Long> packageIds = new ArrayList<>();
        for (DynamicObject inviteRow : inviteRows) {
            packageIds.add(inviteRow.getLong("package.id"));
        }
        // A package id of 0 on any invite row means no package, and then every non-discarded row
        // of the project is used. Example: packages 11 and 0 load all rows, while 11 and 12 load
        // only those two packages.
        if (!packageIds.contains(0L)) {
            purlistFilter.and("package.id", "in", packageIds);
        }
        DynamicObject[] purlistRows = BusinessDataServiceHelper.load("src_purlistf7", "id,package,material,qty", purlistFilter.toArray());
        if (purlistRows.length == 0) {
            return null;
        }
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(billName);
        billObj.set("project", projectObj);
        // All rows in the group share one supplier, so the first row provides it.
        billObj.set("supplier", inviteRows.get(0).get("supplier"));
        billObj.set("billstatus", "A");
        // Each purchase-list row becomes one entry row carrying its package, material and
        // quantity.
        for (DynamicObject purlistRow : purlistRows) {
            DynamicObject entryRow = billObj.getDynamicObjectCollection("entryentity").addNew();
            entryRow.set("purlist", purlistRow);
            entryRow.set("package", purlistRow.get("package"));
            entryRow.set("material", purlistRow.get("material"));
            entryRow.set("qty", purlistRow.get("qty"));
        }
        return billObj;
    }

    /**
     * 更新协作列表（邀请供应商行）的发布状态
     *
     * @param entityName 实体
     * @param ids        行id
     */
    public static void updatePublishStatus(String entityName, Set<Long> ids) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "ispublish", new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            // Only the ispublish field is loaded, and it is set to 1 before saving.
            row.set("ispublish", "1");
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }
}
