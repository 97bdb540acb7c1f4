/*
 * Form plugin for a business scheme whose entry rows each reference a business item. It edits
 * demand in the same modal dialog as the single-item form, but drives it from the current entry
 * row. Clicking demand takes paramtype from that row's bizitem and opens pds_def_param titled with
 * request. closedCallBack then writes demand and demandvalue according to the returned type.
 * Before a save, matchfield is filled from the extended filter, so the stored match fields reflect
 * the filter at save time.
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.MultiTypeEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class SrcBizSchemeEdit extends AbstractFormPlugin {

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
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate)args.getSource()).getOperateKey();
		switch (opKey) {
			case "save":
				// 设置字段匹配方式
				getModel().setValue("matchfield", ExtFilterUtils.getMatchFields(this.getView(), "src_bizscheme_filter"));
				break;
		}
	}

	/**
	 * 需求栏监听
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("demand");
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		if(!"demand".equals(key)) {
			return;
		}
		DynamicObject bizItemObj = this.getBizItemObj();
		// A row without a bizitem has no parameter type, so the click is ignored.
		if(null == bizItemObj) {
			return;
		}
		String paramType = bizItemObj.getString("paramtype");
		if(StringUtils.isBlank(paramType)){
			return;
		}
		FormShowParameter parameter = MultiTypeEditUtils.createParamValue(paramType,this.getValue(paramType),this.getBasedataInfo(paramType),this.getComboList(paramType));
		// The dialog title comes from the request field.
		String title = (String)this.getModel().getValue("request");// 获取标题
		parameter.setCustomParam("title", title);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("pds_def_param");
		parameter.setCloseCallBack(new CloseCallBack(this,BIZ_ITEM_CALL_BACK));
		this.getView().showForm(parameter);
	}

	/**
	 *获取单行报价项基础资料
	 * @return
	 */
	private DynamicObject getBizItemObj(){
		// Reads the current row of entryentity and returns its bizitem, or null when that row has
		// none; the helpers below call this again and see the same row as long as the selection
		// does not change.
		int index = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject bizItemObj = this.getModel().getEntryRowEntity("entryentity", index).getDynamicObject("bizitem");
		if(null == bizItemObj) {
			return null;
		}
		return bizItemObj;
	}

	private String getValue(String paramType){
		if(StringUtils.equals("7",paramType)){
			// Type 7 sends 1 when demand is "true" and 0 otherwise; other types send demandvalue
			// as stored.
			return StringUtils.equals("true",(String)this.getModel().getValue("demand")) ? "1":"0";
		}
		return (String)this.getModel().getValue("demandvalue");
	}

	/**
	 * 获取基础资料key/id
	 * @param paramType
	 * @return
	 */
	private String getBasedataInfo(String paramType){
		if(StringUtils.equals("8", paramType)) {
			return JSONObject.toJSONString(this.getBaseDataMap());
		}
		return null;
	}


	/**
	 * Pairs the row item's bizobject number with the current demandvalue under basedatavalue;
	 * getBasedataInfo serializes the result to JSON.
	 */
	private Map<String,Map<String,String>> getBaseDataMap(){
		Map<String,Map<String,String>> dataMap = new HashMap<>(8);
		Map<String,String> baseDataValueMap = new HashMap<>(1);
		DynamicObject bizItemObj = getBizItemObj();
		String baseEntityId = null;
		if (Objects.nonNull(bizItemObj)) {
			baseEntityId = bizItemObj.getString("bizobject.number");
		}
		baseDataValueMap.put("number",baseEntityId);
		baseDataValueMap.put("id",(String)this.getModel().getValue("demandvalue"));
		dataMap.put("basedatavalue",baseDataValueMap);
		return dataMap;
	}


	/**
	 * 获取下拉字段
	 * @param paramType
	 * @return
	 */
	private List<ComboItem> getComboList(String paramType){
		// Combo options for type 9 come from the metadata of the field named on the item, within
		// the item's business object.
		if(StringUtils.equals("9", paramType)) {
			DynamicObject bizItemObj = getBizItemObj();
			String baseEntityId = null;
			String fieldName = null;
			if (Objects.nonNull(bizItemObj)) {
				baseEntityId = bizItemObj.getString("bizobject.number");
				fieldName = bizItemObj.getString("fieldname");
			}
			return PdsMetadataUtil.getComboProp(baseEntityId, fieldName);
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Only a result from the dialog opened in click, and only one that carries data, is
		// applied.
		if(!BIZ_ITEM_CALL_BACK.equals(actionId) || null == returnData) {
			return;
		}
		Map<String,Object> dataMap = (Map<String,Object>) returnData;
		Object returnDataMap = dataMap.get("returnData");
		if(!(returnDataMap instanceof Map)) {
			return;
		}
		Map<String,Object> param = (Map<String,Object>)returnDataMap;
		String type = (String)param.get("type");
		String value = (String)param.get("defaultvalue");
		// Combo results put the chosen entry in demand and the default value in demandvalue;
		// boolean results below put the text in demand and 1 or 0 in demandvalue.
		if("combovalue".equals(type)) {
			this.getModel().setValue("demand", param.get("combovalue"));
			this.getModel().setValue("demandvalue",value);
			return;
		}
		if("boolean".equals(type)) {
			this.getModel().setValue("demand", value);
			this.getModel().setValue("demandvalue", StringUtils.equals("true",value) ? "1":"0");
			return;
		}
		// Types other than basedata fall back to storing the same text in both fields.
		if(!"basedata".equals(type)) {
			this.getModel().setValue("demand", value);
			this.getModel().setValue("demandvalue", value);
			return;
		}
		param.remove("defaultvalue");
		param.remove("type");
		this.getModel().setValue("demand", value);
		// For basedata, demandvalue takes the id nested in basedatavalue, after type and
		// defaultvalue have been removed from the returned map.
		this.getModel().setValue("demandvalue", ((Map<String,Object>)param.get("basedatavalue")).get("id"));
	}
}
