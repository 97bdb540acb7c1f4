/*
 * Sets the supplier-entry status of a document bill: "C" for every entry when sending, "A" when
 * cancelling. Each method reloads the bill from the database by its id and entity name first, so
 * the save starts from the stored copy and not from the caller's object.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrcDocBillCompTplUtil {
    /**
     * 重新加载单据，将供应商分录状态置为C并保存
     *
     * @param docBill
     */
    public static void sendMessage(DynamicObject docBill) {
        docBill = BusinessDataServiceHelper.loadSingle(docBill.get("id"), docBill.getDynamicObjectType().getName());
        DynamicObjectCollection supplierEntryColls = docBill.getDynamicObjectCollection("entrysupplier");
        for (DynamicObject supplierEntry : supplierEntryColls) {
            supplierEntry.set("entrystatus", "C");
        }
        SaveServiceHelper.save(new DynamicObject[]{docBill});
    }

    /**
     * 重新加载单据，将供应商分录状态置为A并保存
     *
     * @param docBill
     */
    public static void cancleMessage(DynamicObject docBill) {
        docBill = BusinessDataServiceHelper.loadSingle(docBill.get("id"), docBill.getDynamicObjectType().getName());
        DynamicObjectCollection supplierEntryColls = docBill.getDynamicObjectCollection("entrysupplier");
        for (DynamicObject supplierEntry : supplierEntryColls) {
            supplierEntry.set("entrystatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[]{docBill});

    }
}
