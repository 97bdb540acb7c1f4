/*
 * Bill form plugin for a supplier filter form. It keeps the filter grid and the drop-down lists in
 * step with the chosen base data entity, and it stores the filter when the form is saved. Before
 * binding, the grid gets its entity number. After binding, the saved condition is restored and the
 * lists are filled: fieldname and queryfield come from the base data's number, while valuefield
 * and displayfields come from the pds_invitehelper entity. Property changes rebuild those lists or
 * record each row's field type. Save runs the entry extension check first, then writes the
 * condition and matchfield.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.supplierscheme.ISupplierScheme;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcSupplierFilterEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGridUtils.setEntityNumber(getView());
        PdsCommonUtils.setIsvId(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        final String key = evt.getProperty().getName();
        // Only the first change in the set is read; its row index says which entry row receives
        // the per-row values written below.
        final int index = evt.getChangeSet()[0].getRowIndex();
        final Object newValue = evt.getChangeSet()[0].getNewValue();

        switch (key) {
            case "basedata":
                FilterGridUtils.setEntityNumber(this.getView());
                // A new base data entity changes the entity number, so the field lists built from
                // it must be rebuilt.
                setBaseDataCombListValue();
                PdsCommonUtils.setCombListValue(this.getView(), "pds_invitehelper", "displayfields");
                break;
            case "fieldname":
                // Copies the selected fieldname into fieldid on the same entry row.
                this.getModel().setValue("fieldid", this.getModel().getValue("fieldname"), index);
                break;
            case "queryfield":
                // The query field's type is resolved against the entity named by basedata.number
                // and stored in queryfieldtype on the changed row.
                ExtFilterUtils.setPropertyType(this.getView(), this.getModel()
                        .getDataEntity().getString("basedata.number"), newValue, "queryfieldtype", index);
                break;
            case "valuefield":
                // Value fields always belong to pds_invitehelper, so their type is resolved there
                // whatever base data is chosen.
                ExtFilterUtils.setPropertyType(this.getView(), "pds_invitehelper", newValue, "valuefieldtype", index);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGridUtils.setCondition(this.getView());
        setBaseDataCombListValue();
        PdsCommonUtils.setCombListValue(this.getView(), "pds_invitehelper", "displayfields");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        final String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                // A failed entry check cancels the save and returns early, so neither the grid
                // condition nor matchfield is written.
                boolean verifyResult = PdsCommonUtils.verifyEntryExtPlugin(this.getView());
                if(!verifyResult){
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                FilterGridUtils.saveCondition(this.getView());
                // Match fields are looked up under the simple class name "ISupplierScheme".
                this.getModel().setValue("matchfield", ExtFilterUtils.getMatchFields(this.getView(), ISupplierScheme.class.getSimpleName()));
                break;
        }
    }

    private void setBaseDataCombListValue() {
        DynamicObject baseDataObj = this.getView().getModel().getDataEntity().getDynamicObject("basedata");
        // With no base data chosen, none of the three lists is refilled, including valuefield,
        // which does not depend on base data.
        if (null == baseDataObj) {
            return;
        }
        final String entityName = baseDataObj.getString("number");
        PdsCommonUtils.setCombListValue(this.getView(), entityName, "fieldname");
        PdsCommonUtils.setCombListValue(this.getView(), entityName, "queryfield");
        PdsCommonUtils.setCombListValue(this.getView(), "pds_invitehelper", "valuefield");
    }
}
