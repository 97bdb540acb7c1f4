/*
 * Lets the user pick contacts of one supplier and returns the chosen rows to the parent view. On
 * creation it fills the entry grid from the supplier's entry_linkman rows, leaving out contacts
 * whose phone is in the passed "phone" list. On confirm it sends back the selected rows under the
 * key "user".
 */
package kd.scm.src.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcSelectLinkManPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter paramsMap = getView().getFormShowParameter();
        Object supplier = paramsMap.getCustomParam("supplier");
        // Without a "supplier" parameter the grid stays empty.
        if (null == supplier) {
            return;
        }
        // The supplier type decides which entity is loaded and which field holds the contact name.
        String supType = SupplierUtil.getSupType(null);
        DynamicObject supObj = BusinessDataServiceHelper.loadSingle(supplier, supType);
        if (supObj == null) {
            return;
        }
        DynamicObjectCollection cols = supObj.getDynamicObjectCollection("entry_linkman");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old rows are cleared first so the batch insert below does not add to leftovers.
        model.deleteEntryData("entryentity");
        List<String> phoneList = new ArrayList<>();
        phoneList = (List<String>) paramsMap.getCustomParam("phone");
        TableValueSetter ts = new TableValueSetter(new String[0]);
        // i counts only added rows, so skipped contacts leave no gaps; with three contacts and the
        // second skipped, rows 0 and 1 are filled.
        int i = 0;
        for (DynamicObject col : cols) {
            String phone = col.getString("phone");

            // Contacts whose phone is in the passed list are skipped.
            if (phoneList.contains(phone))
                continue;

            // For a type other than these two, no name is set and only phone and email are filled.
            if ("src_supplier".equals(supType)) {
                ts.set("linkman", col.get("linkman"), i);
            } else if ("bd_supplier".equals(supType)) {
                ts.set("linkman", col.get("contactperson"), i);
            }
            ts.set("phone", phone, i);
            ts.set("email", col.get("email"), i);
            ++i;
        }
        // All collected rows go in with a single batch call.
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("confirm".equals(operateKey)) {
            EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
            // The selected indexes point into the entry collection read below.
            int[] selRows = entry.getSelectRows();
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // An empty selection only shows a message; the operation is not cancelled and the
            // dialog stays open.
            if (selRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择一条数据。", "SrcSelectLinkManPlugin_0", "scm-src-formplugin", new Object[0]));
                return;
            }
            // The list holds the whole entry rows, so the parent gets name, phone and email for
            // each selected contact.
            List<DynamicObject> userIdList = new ArrayList<>(selRows.length);
            for (int selRow : selRows) {
                DynamicObject user = rows.get(selRow);
                userIdList.add(user);
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("user", userIdList);
            this.getView().returnDataToParent(returnData);
            getView().close();
        }
    }
}
