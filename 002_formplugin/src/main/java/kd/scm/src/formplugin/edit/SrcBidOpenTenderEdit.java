/*
 * Drives the supplier grid of a tender section's bid-opening component inside a parent sourcing
 * page. After binding, it loads rows from src_bidopensupplier for this bill and lets extension
 * plugins decide batch publish and push button visibility. It also hides supplier names through
 * the facade and marks the model unchanged. Push buttons first save the parent page and the
 * matching config component, and the publish and push operations are handed to extension plugins
 * in beforeDoOperation. afterDoOperation refreshes the parent on success, or runs the entry-save
 * plugin on save and submit. Editing a supplier fills its contact, and under a bid-type compare
 * page the discard fields are locked.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcComponentUtil;
import kd.scm.src.formplugin.compext.SrcBatchPublishButtonVisible;
import kd.scm.src.formplugin.compext.SrcBatchPublishTenderBill;
import kd.scm.src.formplugin.compext.SrcBatchPushButtonVisible;
import kd.scm.src.formplugin.compext.SrcBatchPushScoreTask;
import kd.scm.src.formplugin.compext.SrcTenderSupplierSaveEntryData;

/**
 * 标段开标P3
 */
public class SrcBidOpenTenderEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Locks discard fields on rows already present; afterBindData repeats this for the rows it
        // loads.
        setEntryEnable();
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        // Without a parent, or when the parent's entity is the biz page list or the form designer,
        // no rows are loaded and the dirty flag is left as it is.
        if (null == parentView || "bos_devportal_bizpagelist".equals(parentView.getEntityId())
                || "ide_formdesigner".equals(parentView.getEntityId())) {
            return;
        }
        //投标供应商排序
        String orderBy = PdsOrderByUtils.getOrderByString("orderby002");
        // Supplier rows are selected by billid equal to this bill's id and loaded into entryentity
        // in the order given by orderby002.
        QFilter qfilter = new QFilter("billid", "=", this.getModel().getDataEntity().getLong("id"));
        TemplateUtil.loadCompEntryData(this.getView(), "src_bidopensupplier", qfilter, new HashSet<>(), "entryentity", orderBy, false, true);
        // Runs again so that the rows just loaded are locked too; the earlier call only saw rows
        // bound before loading.
        setEntryEnable();

        // One context, built with no operation key, is shared by both visibility plugins.
        ExtPluginContext context = ExtPluginFactory.createContext(this.getView(), null, true);
        ExtPluginFactory.executeExtplugin(SrcBatchPublishButtonVisible.class.getSimpleName(), context, true);
        ExtPluginFactory.executeExtplugin(SrcBatchPushButtonVisible.class.getSimpleName(), context, true);

        // The bill's parentid, converted to a Long, is the key hideSupplierName works from.
        Long purObjId = PdsCommonUtils.object2Long(getModel().getValue("parentid"));
        SrcBidOpenFacade.hideSupplierName(getView(), purObjId);
        // Loading rows and hiding names change the model, so it is marked unchanged to keep the
        // page from counting them as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "bidpublish":
            case "viepublish":
                // The context is declared in the first case and, by Java's switch scoping, is
                // reused by the push cases, which assign it again.
                ExtPluginContext context = ExtPluginFactory.createContext(this.getView(), operationKey, true);
                // Publish and push run in extension plugins looked up by class simple name.
                ExtPluginFactory.executeExtplugin(SrcBatchPublishTenderBill.class.getSimpleName(), context, false);
                break;
            case "aptpush":
            case "aptpush2":
            case "bidpush":
                context = ExtPluginFactory.createContext(this.getView(), operationKey, true);
                ExtPluginFactory.executeExtplugin(SrcBatchPushScoreTask.class.getSimpleName(), context, false);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        switch (opKey) {
            case "bidpublish":
            case "viepublish":
            case "aptpush":
            case "aptpush2":
            case "bidpush":
                // The parent page is refreshed only when the operation succeeded.
                if (result.isSuccess()) {
                    PdsCommonUtils.refreshParentView(this.getView());
                }
                break;
            case "save":
            case "submit":
                // Save and submit hand the grid to the entry-save plugin without checking the
                // operation result.
                saveEntryData(this.getView(), args);
                break;
        }
    }

    /**
     * 关闭弹出框时回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // After the new-process aptitude helper closes, the bill is refreshed so its rows are
            // read again.
            case "aptitudehelper":// 流程新版资质审查
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    /**
     * 属性值改变插件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changedName = e.getProperty().getName();
        // Only the first change in the set is read, for both the value and the row index.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (changedName) {
            case "supplier":// 投标供应商
                int row = e.getChangeSet()[0].getRowIndex();
                if (newValue != null) {
                    DynamicObject supplierobj = (DynamicObject) newValue;
                    // The header's suppliertype holds the entity name that the chosen supplier is
                    // loaded from.
                    String supType = (String) this.getModel().getValue("suppliertype");
                    DynamicObject loadSupObj = BusinessDataServiceHelper.loadSingle(supplierobj.getPkValue(), supType);
                    // The loaded supplier is mapped to its base-data supplier; without one, no
                    // contact is filled.
                    DynamicObject bdSup = SupplierUtil.getBdSupplier(loadSupObj, supType);
                    if (null == bdSup) {
                        return;
                    }
                    // Phone and linkman are written to the same row that changed; a null map
                    // leaves them as they were.
                    Map<String, String> contactMap = PdsLinkManFacade.getSupplierLinkMan(bdSup);
                    if (null != contactMap) {
                        this.getModel().setValue("phone", contactMap.get("phone"), row);
                        this.getModel().setValue("linkman", contactMap.get("linkman"), row);
                    }
                }
                break;
        }
    }

    /**
     * 比价页面下招标类寻源方式的分录不允许修改废标信息
     */
    private void setEntryEnable() {
        IFormView parentView = getView().getParentView();
        // Locking applies only when the parent is the src_compare page.
        if (parentView == null || !StringUtils.equals(parentView.getEntityId(), "src_compare")) {
            return;
        }
        DynamicObject parentData = parentView.getModel().getDataEntity(true);
        DynamicObject sourcetype = parentData.getDynamicObject("sourcetype");
        // These are the four bid source types; any other type, or none, leaves the rows editable.
        Set<String> sourceTypeSet = PdsCommonUtils.buildSet(
                SourceTypeEnums.BID.getValue(), SourceTypeEnums.BID2.getValue(), SourceTypeEnums.BID3.getValue()
                , SourceTypeEnums.BID4.getValue());
        if (null == sourcetype || !sourceTypeSet.contains(sourcetype.getString("number"))) {
            return;
        }
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryCols.size(); i++) {
            // Each existing row gets isdiscard and reason disabled separately, so rows added later
            // stay editable until this runs again.
            getView().setEnable(Boolean.FALSE, i, "isdiscard", "reason");
        }
    }

    /* ========================================流程新版资质审查============================= */

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before each push button goes on, the parent page and the config component tied to that
        // button are saved.
        String key = evt.getItemKey();
        switch (key) {
            case "aptpush":
                saveModelData("src_aptitudeconfig");
                break;
            case "aptpush2":
                saveModelData("src_aptitudeconfig2");
                break;
            case "bidpush":
                saveModelData("src_bidopen_config");
                break;
        }

    }

    /**
     * 保存父页面及指定组件的数据
     */
    private void saveModelData(String componentName) {
        IFormView parentView = getView().getParentView();
        if (Objects.nonNull(parentView)) {
            // 保存父页面数据
            SaveServiceHelper.save(new DynamicObject[]{parentView.getModel().getDataEntity(true)});
            IFormView compView = SrcComponentUtil.getComponentView(parentView, componentName);
            // 保存组件数据
            if (Objects.nonNull(compView)) {
                // A component that isn't found in the parent is skipped without any message.
                SaveServiceHelper.save(new DynamicObject[]{compView.getModel().getDataEntity(true)});
            }
        }
    }

    private void saveEntryData(IFormView view, AfterDoOperationEventArgs args) {
        // The context carries the operate key of the finished save or submit.
        ExtPluginContext context = ExtPluginFactory.createContext(view, args.getOperateKey(), true);
        ExtPluginFactory.executeExtplugin(SrcTenderSupplierSaveEntryData.class.getSimpleName(), context, true);
    }

}
