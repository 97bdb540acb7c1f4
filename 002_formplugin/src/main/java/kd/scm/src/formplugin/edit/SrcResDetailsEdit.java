/*
 * Builds the result-details entry from the bid-opening supplier records of the project shown on an
 * ancestor page. Two parents are used: SrcBidChangeUtil supplies the page that holds the project,
 * and the direct parent supplies billstatus. The entry is rebuilt on every bind while that status
 * is null, empty or "A"; any other status leaves the saved rows unchanged.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcResDetailsEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The page is registered in SrcAppCache, under its page id, against its direct parent
        // before any early return, so the cache entry is written even when the entry is not
        // rebuilt.
        SrcAppCache.put("src_resdetails", this.getView().getPageId(), this.getView().getParentView());
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (parentView == null) {
            return;
        }
        DynamicObject dataEntity = parentView.getModel().getDataEntity();
        long project = dataEntity.getLong("project.id");// 父页面的项目ID
        IFormView changeView = this.getView().getParentView();
        if (changeView == null) {
            return;
        }
        String billstatus = changeView.getModel().getDataEntity().getString("billstatus");
        // A null, empty or "A" status triggers the supplier query, which replaces the rows on each
        // bind. Any other status keeps the rows already stored.
        if (billstatus == null || "".equals(billstatus) || "A".equals(billstatus)) {
            // 构造查询条件
            DynamicObjectCollection purlistCols = QueryServiceHelper.query("src_bidopensupplier",
                    "id,billid,package,suppliertype,supplier,supplier.number,isconfirm,isabandon,istender,isdiscard,abandonreason",
                    new QFilter[] {new QFilter("billid", "=", Long.valueOf(project))});
            createPurlistEntryData("entryentity", purlistCols);
        }

    }

    /**
     * 根据开标供应商创建分录数据
     */
    private void createPurlistEntryData(String entryKey, DynamicObjectCollection objs) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old rows are cleared first. If the query returns nothing, an empty setter is passed and
        // the entry ends up empty.
        model.deleteEntryData(entryKey);

        int i = 0;
        TableValueSetter ts = new TableValueSetter();

        if (objs.size() > 0) {
            for (DynamicObject obj : objs) {
                // The row index i follows the iteration order, so each supplier record becomes one
                // entry row holding these seven fields.
                ts.set("package", obj.get("package"), i);
                ts.set("supplier", obj.get("supplier"), i);
                ts.set("isconfirm", obj.get("isconfirm"), i);
                ts.set("isabandon", obj.get("isabandon"), i);
                ts.set("istender", obj.get("istender"), i);
                ts.set("isdiscard", obj.get("isdiscard"), i);
                ts.set("abandonreason", obj.get("abandonreason"), i);

                i++;
            }
        }
        model.batchCreateNewEntryRow(entryKey, ts);
    }

}
