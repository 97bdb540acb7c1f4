/*
 * Form plugin for a business item whose demand value is edited in a modal pds_def_param form
 * rather than typed in. Clicking demand reads paramtype from the item, builds the dialog's
 * parameters from the current demand values and registers bizItemCallBack. closedCallBack then
 * writes the dialog's result back, with a display value in demand and a stored value in
 * demandvalue. The fieldname combo is refilled from the chosen business object after binding and
 * whenever bizobject changes.
 */
package kd.scm.src.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.util.MultiTypeEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class SrcBizItemEdit extends AbstractFormPlugin {

    /**
     * Action id that ties the dialog opened in click to the branch handled in closedCallBack.
     */
    private static final String BIZ_ITEM_CALL_BACK = "bizItemCallBack";

    /**
     * 设置行业版标识
     */
    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        PdsCommonUtils.setIsvId(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置下拉字段的取值
        setBizObjCombListValue();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case "bizobject":// 业务实体对象
                // 设置下拉字段的取值
                setBizObjCombListValue();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the fieldname options from the entity whose number is on bizobject; with no object
     * chosen, the options are left as they are.
     */
    private void setBizObjCombListValue() {
        DynamicObject bizObj = this.getView().getModel().getDataEntity().getDynamicObject("bizobject");
        if (null == bizObj) {
            return;
        }
        String bizEntityName = bizObj.getString("number");
        PdsCommonUtils.setCombListValue(getView(), bizEntityName, "fieldname");
    }

    /**
     * 需求栏监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("demand");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!"demand".equals(key)) {
            return;
        }
        DynamicObject bizItemObj = this.getBizItemObj();
        if (null == bizItemObj) {
            return;
        }
        String paramType = bizItemObj.getString("paramtype");
        // A blank paramtype gives the dialog no type to edit, so the click does nothing.
        if (StringUtils.isBlank(paramType)) {
            return;
        }
        // getValue always contributes, getBasedataInfo only for type 8 and getComboList only for
        // type 9; for other types those two pass null.
        FormShowParameter parameter = MultiTypeEditUtils.createParamValue(paramType, this.getValue(paramType),
                this.getBasedataInfo(paramType), this.getComboList(paramType));
        String title = this.getModel().getDataEntity().getString("name");// 获取标题
        parameter.setCustomParam("title", title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("pds_def_param");
        parameter.setCloseCallBack(new CloseCallBack(this, BIZ_ITEM_CALL_BACK));
        this.getView().showForm(parameter);
    }

    /**
     * 获取报价项基础资料
     *
     * @return
     */
    private DynamicObject getBizItemObj() {
        // The item edited here is the form's own data entity.
        return this.getModel().getDataEntity();
    }

    private String getValue(String paramType) {
        // For type 7 the dialog gets 1 or 0: a demand of "true" becomes 1, and anything else,
        // including null, becomes 0.
        if (StringUtils.equals("7", paramType)) {
            return StringUtils.equals("true", (String) this.getModel().getValue("demand")) ? "1" : "0";
        }
        return (String) this.getModel().getValue("demandvalue");
    }

    /**
     * 获取基础资料key/id
     *
     * @param paramType
     * @return
     */
    private String getBasedataInfo(String paramType) {
        if (StringUtils.equals("8", paramType)) {
            return JSONObject.toJSONString(this.getBaseDataMap());
        }
        return null;
    }

    /**
     * Builds {basedatavalue: {number, id}} from the item's bizobject number and the current
     * demandvalue; for example, number item_a and demandvalue 42 become
     * {"basedatavalue":{"number":"item_a","id":"42"}} once serialized.
     */
    private Map<String, Map<String, String>> getBaseDataMap() {
        Map<String, Map<String, String>> dataMap = new HashMap<>(8);
        Map<String, String> baseDataValueMap = new HashMap<>(1);
        DynamicObject bizItemObj = getBizItemObj();
        String baseEntityId = null;
        if (Objects.nonNull(bizItemObj)) {
            baseEntityId = bizItemObj.getString("bizobject.number");
        }
        baseDataValueMap.put("number", baseEntityId);
        baseDataValueMap.put("id", (String) this.getModel().getValue("demandvalue"));
        dataMap.put("basedatavalue", baseDataValueMap);
        return dataMap;
    }

    /**
     * 获取下拉字段
     *
     * @param paramType
     * @return
     */
    private List<ComboItem> getComboList(String paramType) {
        if (StringUtils.equals("9", paramType)) {
            DynamicObject bizItemObj = getBizItemObj();
            String baseEntityId = null;
            String fieldName = null;
            if (Objects.nonNull(bizItemObj)) {
                baseEntityId = bizItemObj.getString("bizobject.number");
                fieldName = bizItemObj.getString("fieldname");
            }
            // With no item, the entity number and the field name stay null and are passed on as
            // null.
            return PdsMetadataUtil.getComboProp(baseEntityId, fieldName);
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Other callbacks, and a dialog closed without returning data, leave both fields
        // unchanged.
        if (!BIZ_ITEM_CALL_BACK.equals(actionId) || null == returnData) {
            return;
        }
        Map<String, Object> dataMap = (Map<String, Object>) returnData;
        Object returnDataMap = dataMap.get("returnData");
        if (!(returnDataMap instanceof Map)) {
            return;
        }
        Map<String, Object> param = (Map<String, Object>) returnDataMap;
        String type = (String) param.get("type");
        String value = (String) param.get("defaultvalue");
        // For combo results, demand takes the chosen combo entry and demandvalue takes the
        // dialog's default value.
        if ("combovalue".equals(type)) {
            this.getModel().setValue("demand", param.get("combovalue"));
            this.getModel().setValue("demandvalue", value);
            return;
        }
        // Boolean results keep the text in demand and store 1 or 0 in demandvalue, so "true" gives
        // 1 and "false" gives 0.
        if ("boolean".equals(type)) {
            this.getModel().setValue("demand", value);
            this.getModel().setValue("demandvalue", StringUtils.equals("true", value) ? "1" : "0");
            return;
        }
        // Every type other than combo, boolean and basedata stores the same text in both fields.
        if (!"basedata".equals(type)) {
            this.getModel().setValue("demand", value);
            this.getModel().setValue("demandvalue", value);
            return;
        }
        // For basedata, type and defaultvalue are removed from the returned map; demand keeps the
        // display text, and demandvalue takes the id nested under basedatavalue.
        param.remove("defaultvalue");
        param.remove("type");
        this.getModel().setValue("demand", value);
        this.getModel().setValue("demandvalue", ((Map<String, Object>) param.get("basedatavalue")).get("id"));
    }
}
