/*
 * Fills the child form's empty "entrysupplier" entry with candidate suppliers. It takes them from
 * the parent project's apply bill, from its demand bill, or, when the demand has none, from the
 * demand scene. process runs three steps in order, sharing state through the ExtPluginContext.
 * copyVerify checks and stores the project, getSourceSupliers loads the source rows and records
 * their shape, and copyDemandSuppliers writes them into the entry. Clearing a context flag stops
 * the chain before the next step.
 */
package kd.scm.src.common.srcbotp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 从需求中获得备选供应商
 */
public class SrcProjectBotpSupplier implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        copyVerify(context);
        // A failed check leaves the entry untouched, for example when the project is not in save
        // status or already has supplier rows.
        if (!context.isVerifyOk()) {
            return;
        }
        getSourceSupliers(context);
        if (!context.isSucced()) {
            return;
        }
        copyDemandSuppliers(context);
    }

    /**
     * Marks verification failed when there is no parent view, the bill status is not SAVE, the
     * entry already has rows, or neither srcapply nor source is set. Only the path that passes
     * every check stores the project object that the later steps read.
     */
    public void copyVerify(ExtPluginContext context) {
        IFormView parentView = context.getView().getParentView();
        if (parentView == null) {
            context.setVerifyOk(false);
            return;
        }
        DynamicObject projectObj = parentView.getModel().getDataEntity();
        // 判断单据是否是保存状态
        if (!BillStatusEnum.SAVE.getVal().equals(projectObj.getString("billstatus"))) {
            context.setVerifyOk(false);
            return;
        }
        // 判断供应商是否为空
        AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
        // A single existing supplier row is enough to skip the copy, so suppliers entered by hand
        // are never overwritten.
        if (model.getEntryRowCount("entrysupplier") > 0) {
            context.setVerifyOk(false);
            return;
        }
        // 源单
        if (null == projectObj.get("srcapply")) {
            DynamicObject sourceObj = projectObj.getDynamicObject("source");
            if (null == sourceObj) {
                context.setVerifyOk(false);
                return;
            }
            projectObj.getDynamicObject("scene");
        }
        context.setProjectObj(projectObj);
    }

    /**
     * An apply takes priority over a demand. If the demand has no supplier rows, the scene's
     * "suppliers" collection is used instead. An empty scene list marks the chain as not
     * succeeded, so nothing is copied. handleOk is true only when the chosen rows are non-empty.
     */
    public void getSourceSupliers(ExtPluginContext context) {
        DynamicObjectCollection rows = null;
        if (null != context.getProjectObj().get("srcapply")) {
            long applyId = context.getProjectObj().getLong("srcapply.id");
            DynamicObject applyObj = BusinessDataServiceHelper.loadSingle(applyId,
                    "src_apply");
            rows = applyObj.getDynamicObjectCollection("entrysupplier");
        } else {
            long sourceId = context.getProjectObj().getLong("source.id");
            DynamicObject demandObj = BusinessDataServiceHelper.loadSingle(sourceId,
                    "src_demand");
            rows = demandObj.getDynamicObjectCollection("entrysupplier");
            if (rows.size() == 0) {
                long sceneId = context.getProjectObj().getLong("scene.id");
                DynamicObject sceneObj = BusinessDataServiceHelper.loadSingle(sceneId,
                        "src_demandscene");
                rows = sceneObj.getDynamicObjectCollection("suppliers");
                // Marks the rows as scene base-data rows. copyDemandSuppliers then reads each
                // supplier through "fbasedataid" instead of copying properties.
                context.setEntryEntityId("entry");
                if (rows.size() == 0) {
                    context.setSucced(false);
                    return;
                }
            }
        }
        // Example: an apply with zero supplier rows gives handleOk false. The empty collection is
        // still stored, so the copy loop adds no rows but the entry view is still refreshed.
        if (null != rows && rows.size() != 0) {
            context.setHandleOk(true);
        } else {
            context.setHandleOk(false);
        }
        context.setSourceObjs(rows);
    }

    /**
     * Adds one row per source row between beginInit and endInit, then redraws the entry with
     * updateView. Every new row gets supplier type "bd_supplier".
     */
    public void copyDemandSuppliers(ExtPluginContext context) {
        AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
        List<String> properties = null;
        Set<String> excludedFields = PdsCommonUtils.buildSet("fid", "supplier");
        model.beginInit();
        DynamicObjectCollection newRows = context.getView().getModel().getEntryEntity("entrysupplier");
        int seq = 1;
        for (DynamicObject row : context.getSourceObjs()) {
            DynamicObject newRow = newRows.addNew();
            newRow.set("suppliertype", "bd_supplier");

            // Apply and demand rows copy every property except "fid" and "supplier", and seq
            // counts up from 1. Scene rows, and rows taken when handleOk is false, instead look up
            // supplier details from the master data.
            if (context.isHandleOk()) {
                if ("entry".equals(context.getEntryEntityId())) {
                    newRow.set("supplier", row.get("fbasedataid"));
                    setSupplierInfo(newRow, row.getLong("fbasedataid.id"));
                    continue;
                }
                newRow.set("supplier", row.get("supplier"));
                // The property list is read from the first row only and reused for all later rows,
                // so all source rows are expected to share one shape.
                if (null == properties) {
                    properties = DynamicObjectUtil.getDynamicAllProperties(row);
                }

                PdsCommonUtils.copyDynamicObjectValue(row, newRow, properties, excludedFields, seq++);
            } else {
                newRow.set("supplier", row.get("fbasedataid"));
                setSupplierInfo(newRow, row.getLong("fbasedataid.id"));
            }
        }
        model.endInit();
        context.getView().updateView("entrysupplier");
    }

    /**
     * Loads the "bd_supplier" record by id, copies its name and social credit code, and fills the
     * contact fields from the link-man map. A key absent from that map leaves the field null.
     */
    public void setSupplierInfo(DynamicObject newRow, long supplierId) {
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(supplierId,
                "bd_supplier");
        newRow.set("supname", bdSupplier.getString("name"));
        newRow.set("societycreditcode", bdSupplier.getString("societycreditcode"));
        Map<String, String> supMap = PdsLinkManFacade.getSupplierLinkMan(bdSupplier);
        newRow.set("linkman", supMap.get("linkman"));
        newRow.set("phone", supMap.get("phone"));
        newRow.set("duty", supMap.get("duty"));
        newRow.set("email", supMap.get("email"));
        newRow.set("address", supMap.get("address"));
    }
}
