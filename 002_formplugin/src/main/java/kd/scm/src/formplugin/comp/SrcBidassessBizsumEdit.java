/*
 * This plugin shows business-assessment summary rows. Before binding, it replaces "entryentity"
 * with "src_bidassess_biz" records queried for the current bill. After binding, it hides supplier
 * names, applies the other-ratio enable rule to "othscore", and locks "basevalue" unless the
 * parent's scheme allows manually entered base values. After a save, and only in that manual case,
 * it groups the entry rows by supplier, package and purchase list and puts the map into
 * PdsObjectPools under a key built from the bill ID. setGridColor shades the rows whose "id" is in
 * a given set.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.GridColorStyleData;
import kd.scm.pds.common.util.GridColorStyleUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;

public class SrcBidassessBizsumEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SrcBidOpenFacade.hideSupplierName(this.getView(), PdsCommonUtils.object2Long(this.getModel().getValue("parentid")));
        PdsCommonUtils.isEnableOthRatio(this.getView(), "othscore");
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        // 非手工录入基准值时，基准值不可编辑
        if (!SrcBidOpenUtils.isManualBidBaseValue(parentView.getModel().getDataEntity(), this.getModel().getDataEntity().getDynamicObject("scheme"))) {
            this.getView().setEnable(false, -1, "basevalue");
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        createNewEntryRow();
    }

    private void createNewEntryRow() {
        // 单据未保存时不加载分录
        long projectId = SrmCommonUtil.getPkValue(this.getModel().getDataEntity());
        // A primary key of 0 means the bill is unsaved, and the existing entry is left as it is.
        if (projectId == 0) {
            return;
        }
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidassess_biz", true);
        QFilter qFilter = new QFilter("billid", "=", projectId);
        // Records are ordered by rank, then by newest id, and this sets the order of the rebuilt
        // rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidassess_biz", selectFields, new QFilter[]{qFilter}, "rank,id desc");
        // With no records, the return comes before the delete, so the current entry rows stay.
        if (rows == null || rows.size() == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Only properties that are columns of the grid are copied from each record.
        List<String> properties = DynamicObjectUtil.getContainerProperties(entryGrid);
        TableValueSetter ts = new TableValueSetter();
        int index = 0;
        for (DynamicObject row : rows) {
            for (String pro : properties) {
                try {
                    // Reference fields are set by their ID, and plain fields by their raw value.
                    if (row.get(pro) instanceof DynamicObject) {
                        ts.set(pro, row.getLong(pro + ".id"), index);
                    } else {
                        ts.set(pro, row.get(pro), index);
                    }
                } catch (Exception e) {
                    BizLog.log("###exception:" + e.getMessage());
                }
            }
            // Each row takes the source record's primary key, which lets setGridColor match rows
            // by "id".
            ts.set("id", row.getPkValue(), index);
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
    }

    /**
     * Rows whose "id" is in pkSet get the #eaebef background.
     */
    public void setGridColor(Set<String> pkSet) {
        GridColorStyleData styleData = new GridColorStyleData();
        styleData.setView(this.getView());
        styleData.setEntryName("entryentity");
        styleData.setFieldName("id");
        styleData.setCondition(pkSet);
        styleData.setBackColor("#eaebef");
        GridColorStyleUtils.setGridRowColor(styleData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only the "save" operation stores base values; other operation keys do nothing here.
        switch (opKey) {
            case "save":
                save2ObjectPool();
                break;
            default:
                break;
        }
    }

    /**
     * 保存基准分单据时将数据保存到对象池
     */
    protected void save2ObjectPool() {
        // 非手工录入基准值时不保存
        IFormView parentView = this.getView().getParentView();
        // With no parent, or when base values are not entered by hand, nothing is put into the
        // pool.
        if (null == parentView || !SrcBidOpenUtils.isManualBidBaseValue(parentView.getModel().getDataEntity(), this.getModel().getDataEntity().getDynamicObject("scheme"))) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        if (rows.size() == 0) {
            return;
        }
        // Supplier 101, package 0 and purchase list 55 give the key "101|0|55"; when rows share a
        // key, only the first row is kept.
        Map<String, DynamicObject> valueMap = rows.stream().collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("supplier.id")) + '|'
                        + String.valueOf(e.getLong("package.id")) + '|'
                        + String.valueOf(e.getLong("purlist.id")),
                Collectors.collectingAndThen(Collectors.toList(),
                        value -> value.get(0))));
        // For bill ID 9001 the key is "9001_src_bidassess_bizsum_basevalue", so each bill gets its
        // own pool entry.
        String key = new StringBuilder()
                .append(PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue()))
                .append('_')
                .append("src_bidassess_bizsum")
                .append('_')
                .append("basevalue")
                .toString();
        PdsObjectPools.putInstance(key, valueMap);
    }
}
