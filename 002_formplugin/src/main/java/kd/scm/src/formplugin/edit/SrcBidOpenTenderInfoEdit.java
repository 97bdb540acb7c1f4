/*
 * Before binding, copies a contact into each bid-info row. The row's supplier is mapped to its
 * base-data supplier, and the first entry of that supplier's linkman list supplies phone (from
 * mobile) and linkman (from contactperson). Rows with no base supplier, or whose supplier has no
 * linkman, keep their values.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 开标阶段的投标信息维护(评审过程中修改投标信息)
 */
public class SrcBidOpenTenderInfoEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //赋值联系人，联系电话
        DynamicObjectCollection entryObjs = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entryObj : entryObjs) {
            DynamicObject supplier = entryObj.getDynamicObject("supplier");
            DynamicObject bdSup = SupplierUtil.getBdSuplierBySrcSupplier(supplier);
            if (null == bdSup) {
                continue;
            }
            // 获取联系人
            DynamicObjectCollection supplierObjs = bdSup.getDynamicObjectCollection("entry_linkman");
            // Only the first linkman is used; any later ones are ignored.
            if (supplierObjs.size() > 0) {
                entryObj.set("phone", supplierObjs.get(0).get("mobile"));
                entryObj.set("linkman", supplierObjs.get(0).get("contactperson"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
