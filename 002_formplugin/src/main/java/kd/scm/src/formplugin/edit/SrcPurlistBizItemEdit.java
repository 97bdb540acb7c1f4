/*
 * Supports the page for editing demand business items, which is opened from a project or purchase
 * list. Before binding, it fills a default business scheme from the project and hides or locks the
 * item entry depending on the opening app and the bid-opening status. Changing the scheme clears
 * the item entry and rebuilds it by copying the scheme's entry rows. Clicking a demand or reply
 * cell opens a modal parameter dialog whose type comes from the current row's business item. The
 * dialog's close callback, matched by BIZ_ITEM_CALL_BACK, writes a display value to the field and
 * a stored value to the field name plus "value".
 */
package kd.scm.src.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.MultiTypeEditUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;

/**
 * 需求业务项的动态表单编辑页面插件
 *
 */
public class SrcPurlistBizItemEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Action id that links the dialog opened in click to closedCallBack. Both places must use this
     * same constant, or returned values are ignored.
     */
    private final static String BIZ_ITEM_CALL_BACK = "bizItemCallBack";

    @Override
    public void beforeBindData(EventObject evt) {
        // Runs before binding so that the default scheme and the visibility rules are already in
        // place when the page first appears.
        setDefaultScheme();
        setBizItemEnable();
    }

    /**
     * 设置需求业务方案默认值
     */
    public void setDefaultScheme() {
        IFormView parentView = this.getView().getParentView();
        // A page opened without a parent gets no default scheme.
        if (null == parentView) {
            return;
        }

        // A scheme that is already chosen is kept. The default is applied only when the field is
        // empty and the parent is a project or a purchase list.
        if (null == this.getModel().getValue("bizscheme")) {
            if ("src_project".equals(parentView.getEntityId()) || "src_purlist".equals(parentView.getEntityId())) {
                DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");
                SchemeFilterUtils.setSchemeDefaultValue(this.getView(), projectObj, "src_bizscheme_filter",
                        "bizscheme", null);
            }
        }

    }

    public void setBizItemEnable() {
        // A project with no open status falls back to the string "1" before it is compared with
        // NOOPEN.
        String openStatus = PdsCommonUtils.object2String(this.getModel().getDataEntity().get("projectf7.openstatus"),
                "1");
        // 从tnd或wftask应用打开时只读
        if ("tnd".equals(this.getView().getFormShowParameter().getAppId())
                || "wftask".equals(this.getView().getFormShowParameter().getAppId())) {
            // 隐藏方案及分录操作按钮，业务项不可编辑
            this.getView().setVisible(false, "bizscheme", "newentry1", "deleteentry1", "moveentryup", "moveentrydown",
                    "itemanalyse");
            // In the tnd and wftask apps the item, request and demand fields are locked, so the
            // entry is read-only and item analysis stays hidden.
            this.getView().setEnable(false, -1, new String[] {"bizitem", "request", "demand"});
        } else {
            // Any status other than NOOPEN locks the entry as well, but it still shows the
            // itemanalyse button.
            if (!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)) {
                // 非开标前
                this.getView().setVisible(false, "bizscheme", "newentry1", "deleteentry1", "moveentryup",
                        "moveentrydown");
                this.getView().setEnable(false, -1, new String[] {"bizitem", "request", "demand"});
                this.getView().setVisible(true, "itemanalyse");
            } else {
                // Before bid opening the entry stays editable, and analysis is hidden because
                // there are no replies to analyse yet.
                this.getView().setVisible(false, "itemanalyse");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "itemanalyse":
                // The three reply conditions drop empty strings, single spaces and nulls, so only
                // items with an actual reply are listed.
                long projectId = this.getModel().getDataEntity().getLong("projectf7.id");
                QFilter projectFilter = new QFilter("project", "=", projectId);
                projectFilter.and("reply", "!=", "");
                projectFilter.and("reply", "!=", " ");
                projectFilter.and("reply", "is not null", null);
                // Opens the item list in a new main tab, using show parameters built by
                // SrcAnalyFacade for the same project.
                OpenFormUtils.openListPage(this.getView(), "src_bizitemf7", ShowType.MainNewTabPage,
                        SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String objectName = evt.getProperty().getName();
        switch (objectName) {
            case "bizscheme":
                DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");
                // Uses the same filter key as setDefaultScheme, so the default scheme and the
                // selectable schemes follow one rule.
                SchemeFilterUtils.setSchemeF7Filter(evt, projectObj, "src_bizscheme_filter", null);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String objectName = evt.getProperty().getName();
        switch (objectName) {
            case "bizscheme":
                // Every change to bizscheme reaches here, including clearing it. In that case
                // createBizItemEntry returns early and the old rows stay.
                createBizItemEntry();
                break;
        }
    }

    /**
     * 需求业务方案切换，重新生成业务项分录
     */
    public void createBizItemEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        DynamicObject schemeObj = this.getModel().getDataEntity().getDynamicObject("bizscheme");
        // The early returns come before deleteEntryData. So a missing scheme, or one with no entry
        // rows, leaves the current item rows untouched.
        if (null == schemeObj) {
            return;
        }
        DynamicObjectCollection rows = schemeObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }
        // Existing rows are removed first, so the scheme's rows replace them instead of being
        // appended.
        model.deleteEntryData("itementity");

        // beginInit and endInit bracket the batch creation. updateView must follow endInit for the
        // grid to show the new rows.
        model.beginInit();
        // The property list is read from the first row only. All rows come from the same
        // collection, so they share these properties.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(rows.get(0));
        // id and fseq are skipped so that the new rows get their own identity and sequence instead
        // of the scheme rows' values.
        Set<String> excFields = new HashSet<>();
        excFields.add("id");
        excFields.add("fseq");
        TableValueSetter ts = new TableValueSetter();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String pro : properties) {
                if (!excFields.contains(pro)) {
                    // A property that cannot be read or set is logged and skipped. The row is
                    // still created with the remaining fields.
                    try {
                        // Reference fields are copied as their primary key value rather than as
                        // the object itself.
                        if (row.get(pro) instanceof DynamicObject) {
                            ts.set(pro, row.getDynamicObject(pro).getPkValue(), i);
                        } else {
                            ts.set(pro, row.get(pro), i);
                        }
                    } catch (Exception e) {
                        // 忽略异常
                        BizLog.log(e.getMessage());
                    }
                }
            }
        }
        model.batchCreateNewEntryRow("itementity", ts);
        model.endInit();
        this.getView().updateView("itementity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Requires bizscheme to be a BasedataEdit control, because only that control can supply
        // the F7 filter hook.
        BasedataEdit templateEdit = this.getControl("bizscheme");
        templateEdit.addBeforeF7SelectListener(this);
        // The demand and reply controls are the only keys that click acts on.
        addClickListeners("demand");
        addClickListeners("reply");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();
        final Object returnData = evt.getReturnData();
        // Callbacks from other dialogs are ignored, and so is a dialog closed without data.
        if (!BIZ_ITEM_CALL_BACK.equals(actionId) || null == returnData) {
            return;
        }
        // The outer map carries the clicked field name, and the nested "returnData" map carries
        // the type, the display value and any typed value.
        Map<String, Object> dataMap = (Map<String, Object>) returnData;
        Object returnDataMap = dataMap.get("returnData");
        if (returnDataMap instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) returnDataMap;
            String type = (String) param.get("type");
            String value = (String) param.get("defaultvalue");
            String fieldName = (String) dataMap.get("fieldname");

            // Each branch writes a pair of values. For example, a boolean reply of "true" sets the
            // field to "true" and its "value" companion to "1".
            if ("combovalue".equals(type)) {
                this.getModel().setValue(fieldName, param.get("combovalue"));
                this.getModel().setValue(fieldName + "value", value);
            } else if ("boolean".equals(type)) {
                this.getModel().setValue(fieldName, value);
                this.getModel().setValue(fieldName + "value", StringUtils.equals("true", value) ? "1" : "0");
            } else if ("basedata".equals(type)) {
                param.remove("defaultvalue");
                param.remove("type");
                this.getModel().setValue(fieldName, value);
                // For basedata the companion stores the id taken from the nested basedatavalue
                // map, while the field shows the default value text.
                this.getModel().setValue(fieldName + "value", ((Map<String, Object>) param.get("basedatavalue")).get("id"));
            } else {
                this.getModel().setValue(fieldName, value);
                this.getModel().setValue(fieldName + "value", value);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String fieldName = ((Control) evt.getSource()).getKey();
        if (!"reply".equals(fieldName) && !"demand".equals(fieldName)) {
            return;
        }
        DynamicObject bizItemObj = getBizItemObj();
        if (null == bizItemObj) {
            return;
        }
        // A business item with no parameter type opens no dialog.
        String paramType = bizItemObj.getString("paramtype");
        if (StringUtils.isBlank(paramType)) {
            return;
        }
        // The current value, the basedata info (type "8" only) and the combo items (type "9" only)
        // are given to the dialog. For other types the last two are null.
        FormShowParameter parameter = MultiTypeEditUtils.createParamValue(paramType, getValue(paramType, fieldName),
                getBasedataInfo(paramType, fieldName), getComboList(paramType));
        // The dialog title is the row's request text, and fieldname is passed so that the callback
        // knows which field to write.
        String title = (String) this.getModel().getValue("request");
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("fieldname", fieldName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("pds_def_param");
        parameter.setCloseCallBack(new CloseCallBack(this, BIZ_ITEM_CALL_BACK));
        this.getView().showForm(parameter);
    }

    private DynamicObject getBizItemObj() {
        // Reads the business item from the row that currently has focus in the item entry.
        int index = this.getModel().getEntryCurrentRowIndex("itementity");
        DynamicObject bizItemObj = this.getModel().getEntryRowEntity("itementity", index)
                .getDynamicObject("bizitem");
        if (null == bizItemObj) {
            return null;
        }
        return bizItemObj;
    }

    private String getValue(String paramType, String fieldName) {
        // Type "7" keeps "true" or "false" in the field itself, so the value is turned into "1" or
        // "0", mirroring the boolean branch of closedCallBack. Other types read the "value"
        // companion.
        if (StringUtils.equals("7", paramType)) {
            return StringUtils.equals("true", (String) this.getModel().getValue(fieldName)) ? "1" : "0";
        } else {
            return (String) this.getModel().getValue(fieldName + "value");
        }
    }

    private String getBasedataInfo(String paramType, String fieldName) {
        if (StringUtils.equals("8", paramType)) {
            // Produces JSON shaped like {"basedatavalue":{"number":..., "id":...}}, which the
            // dialog uses to locate the current record.
            return JSONObject.toJSONString(getBaseDataMap(fieldName));
        } else {
            return null;
        }
    }

    private Map<String, Map<String, String>> getBaseDataMap(String fieldName) {
        Map<String, Map<String, String>> dataMap = new HashMap(8);
        Map<String, String> baseDataValueMap = new HashMap(1);
        DynamicObject bizItemObj = getBizItemObj();
        String baseEntityId = null;
        if (Objects.nonNull(bizItemObj)) {
            // The entity number comes from the business item's bizobject. It stays null when no
            // business item is selected.
            baseEntityId = bizItemObj.getString("bizobject.number");
        }
        baseDataValueMap.put("number", baseEntityId);
        baseDataValueMap.put("id", (String) this.getModel().getValue(fieldName + "value"));
        dataMap.put("basedatavalue", baseDataValueMap);
        return dataMap;
    }

    private List<ComboItem> getComboList(String paramType) {
        if (StringUtils.equals("9", paramType)) {
            DynamicObject bizItemObj = getBizItemObj();
            String baseEntityId = null;
            String fieldName = null;
            if (Objects.nonNull(bizItemObj)) {
                baseEntityId = bizItemObj.getString("bizobject.number");
                fieldName = bizItemObj.getString("fieldname");
            }
            // The combo items are read from the metadata of that entity's field, named by the
            // business item's fieldname.
            return PdsMetadataUtil.getComboProp(baseEntityId, fieldName);
        } else {
            return null;
        }
    }

}
