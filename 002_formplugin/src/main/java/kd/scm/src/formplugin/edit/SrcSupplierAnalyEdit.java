/*
 * Bill plugin for supplier analysis that fills defaults, guards the calculate button and opens
 * result details. Before binding, it fills any missing template, scheme and bill status and then
 * marks the model changed. Clicking "calculate" requires a scheme, and a bill still in save status
 * is saved first; the NOT_SHOW_MESSAGE page-cache flag makes that save silent and is cleared in
 * afterDoOperation. After "calculate" the bill is refreshed, after "analyse" a detail list is
 * opened, and the scheme F7 is limited to scheme type "3".
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.TemplateUtil;

public class SrcSupplierAnalyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        setDefaultValue();
    }

    private void setDefaultValue() {
        boolean isChanged = false;
        if (this.getModel().getValue("template") == null) {
            // Each branch fills only a missing value, so a loaded bill that already has values is
            // left alone.
            TemplateUtil.setDefaultTemplate(this.getModel(), PdsBizNodeEnums.SUPPLIERANALY.getValue());
            isChanged = true;
        }

        if (this.getModel().getValue("scheme") == null) {
            // The scheme default is keyed by the entity id plus "_scheme", the same key
            // beforeF7Select uses.
            SchemeFilterUtils.setSchemeDefaultValue(getView(), this.getModel().getDataEntity(), getView().getEntityId() + '_' + "scheme", "scheme", null);
            isChanged = true;
        }

        if (StringUtils.isBlank(this.getModel().getValue("billstatus"))) {
            this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getVal());
            isChanged = true;
        }

        // The model is marked changed only when at least one default was filled.
        if (isChanged) {
            this.getModel().setDataChanged(true);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "calculate":
                this.verifyAndSaveData(evt);
                break;

            default:
                break;
        }
    }

    private void verifyAndSaveData(BeforeItemClickEvent evt) {
        DynamicObject billObj = this.getModel().getDataEntity();

        DynamicObject schemeObj = billObj.getDynamicObject("scheme");
        // With no scheme, a message naming the field is shown and the click is cancelled, so
        // calculate does not run.
        if (schemeObj == null) {
            getView().showMessage(String.format(ResManager.loadKDString("请先填写%1$s", "SrcSupplierAnalyEdit_0", "scm-src-formplugin"),
                PdsMetadataUtil.getFieldDisplayName(this.getControl("scheme"))));
            evt.setCancel(true);
            return;
        }

        // A blank status is treated as save status, so such a bill is saved too.
        String billstatus = PdsCommonUtils.object2String(billObj.getString("billstatus"), BillStatusEnum.SAVE.getVal());
        if (BillStatusEnum.SAVE.getVal().equals(billstatus)) {
            // The flag is set before invoking save so that save's afterDoOperation suppresses its
            // message.
            getPageCache().put(NOT_SHOW_MESSAGE, "1");
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "calculate":
                this.getView().invokeOperation("refresh");
                break;
            case "analyse":
                openSupAnalyDetailF7(args);
                break;
            case "save":
                IPageCache cache = getPageCache();
                // The flag is removed once used, so later manual saves show their message again.
                if (StringUtils.isNotBlank(cache.get(NOT_SHOW_MESSAGE))) {
                    args.getOperationResult().setShowMessage(false);
                    cache.remove(NOT_SHOW_MESSAGE);
                }
                break;
            default:
                break;
        }
    }
    
    private void openSupAnalyDetailF7(AfterDoOperationEventArgs args) {
        OperationResult result = args.getOperationResult();
        long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        Map<String, Object> paramMap = new HashMap<>(4);
        // Nothing opens on failure; an unsaved bill (id 0) opens the list without a billid filter.
        if (result.isSuccess()) {
            if (billId > 0) {
                QFilter qFilter = new QFilter("billid", "=", billId);
                OpenFormUtils.openListPage(getView(), "src_supanalydetailf7", ShowType.MainNewTabPage, paramMap, qFilter, null);
            } else {
                OpenFormUtils.openListPage(getView(), "src_supanalydetailf7", ShowType.MainNewTabPage, paramMap, null, null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String objectName = evt.getProperty().getName();

        switch (objectName) {
            case "scheme":
                Map<String, Object> paramMap = new HashMap<>(1);
                // Scheme type "3" is passed to SchemeFilterUtils for the F7 filter.
                paramMap.put("schemetype", "3");
                SchemeFilterUtils.setSchemeF7Filter(evt, this.getModel().getDataEntity(), getView().getEntityId() + '_' + "scheme", paramMap);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schemeEdit = (BasedataEdit) this.getControl("scheme");
        // Registering here is what makes beforeF7Select run for the scheme field.
        schemeEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Page-cache key shared by verifyAndSaveData, which sets it, and the save branch of
     * afterDoOperation, which consumes it.
     */
    private static String NOT_SHOW_MESSAGE = "notShowMessage";

}
