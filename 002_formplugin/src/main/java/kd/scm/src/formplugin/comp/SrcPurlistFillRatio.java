/*
 * Modal form where a user enters each supplier's share, confirmed quantity and result for each
 * sourcing target row. The parent sends these rows as a JSON map, and the edited values go back to
 * the parent on save. beforeBindData rebuilds the entry grid from the "purlistid" parameter, and
 * afterBindData hides columns based on the quick-purchase and multi-package flags. On save,
 * verifyOrderRatio runs first, and a failed check cancels the operation so the parent receives
 * nothing. Picking a header supplier rewrites every row as a win or a loss, and the supplier F7
 * only offers suppliers already on the grid.
 */
package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ResultEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.GridColorStyleData;
import kd.scm.pds.common.util.GridColorStyleUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * Also acts as its own F7 listener, which registerListener attaches to the header supplier field.
 */
public class SrcPurlistFillRatio extends AbstractFormPlugin implements BeforeF7SelectListener {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		// Both flags are read only when isQuickPurchase is present; without it every column stays
		// visible, package included.
		if (paraMap == null || null==paraMap.get("isQuickPurchase")) {
			return;
        }
		//快速采购隐藏排名和系统判定
		boolean isQuickPurchase=(boolean)paraMap.get("isQuickPurchase");
		if (isQuickPurchase) {
			this.getView().setVisible(false, "rank","sysresult");
        }
		// 判断是否需要显示标包。
		boolean isMultiPackage=(boolean)paraMap.get("ismultipackage");
		if (!isMultiPackage) {
			this.getView().setVisible(false, "package");
		}
		
	}

	@Override
	public void beforeBindData(EventObject eventobject) {
		super.beforeBindData(eventobject);
		Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		if (paraMap == null) {
			return;
		}
		Object dataObj = paraMap.get("purlistid");
		// Without purlistid the grid keeps whatever the model bound, and the project field is not
		// set either.
		if (null == dataObj) {
			return;
		}
		this.getModel().setValue("project", PdsCommonUtils.object2Long(paraMap.get("projectid")));
		// Deserialized into a LinkedHashMap so the rows keep the order the parent wrote them in,
		// which is by target sequence and then rank.
		Map<String, Map<String, Object>> purlistMap = (Map<String, Map<String, Object>>) SerializationUtils
				.fromJsonString(String.valueOf(dataObj), LinkedHashMap.class);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing rows are cleared first so a rebind never duplicates them; all rows are then
		// created in one batch, where i is the target row index.
		model.deleteEntryData("entryentity");
		TableValueSetter ts = new TableValueSetter();
		int i = 0;
		for (Map.Entry<String, Map<String, Object>> purlistEntry : purlistMap.entrySet()) {
			String seq = purlistEntry.getKey();
			Map<String, Object> dataMap = purlistEntry.getValue();
			// The map key is the parent's row seq; storing it in fseq is what lets save and the
			// parent's fillOrderRatio match rows back.
			ts.set("fseq", seq, i);
			ts.set("entryid", dataMap.get("entryid"), i);
			ts.set("purlist", dataMap.get("purlist"), i);
			ts.set("suppliertype", dataMap.get("suppliertype"), i);
			ts.set("supplier", dataMap.get("supplier"), i);
			ts.set("rank", dataMap.get("rank"), i);
			ts.set("result", dataMap.get("result"), i);
			ts.set("sysresult", dataMap.get("sysresult"), i);
			ts.set("orderratio", dataMap.get("orderratio"), i);
			ts.set("cfmqty", dataMap.get("cfmqty"), i);
			ts.set("qty", dataMap.get("qty"), i);
			ts.set("unit", dataMap.get("unit"), i);
			ts.set("materialnane", dataMap.get("materialnane"), i);
			i++;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String opkey = ((AbstractOperate) evt.getSource()).getOperateKey();
		switch (opkey) {
		case "save":
			//校验规则：同一标的多供应商中标份额之和=100%
			Result<String> result =this.verifyOrderRatio();
			if (ResultEnums.SUCCESS.getCode().equals(result.getCode())) {
				if (StringUtils.isNotBlank(result.getData())) {
					// substring(1) drops the leading comma, so ",Bolt,Nut" becomes "Bolt,Nut"; the
					// second argument supplies the percent sign and full stop.
					this.getView().showErrorNotification(
							String.format(ResManager.loadKDString("标的名称为%1$s多个供应商中标份额之和必须为100%2$s", 
									"SrcPurlistFillRatio_2","scm-src-formplugin")
									,result.getData().substring(1), "%。"));
					evt.setCancel(true);
					return;
				}
			}else if (ResultEnums.FAIL.getCode().equals(result.getCode())) {
				this.getView().showErrorNotification(result.getData());
				evt.setCancel(true);
				return;
			}
			Map<String, Map<String, Object>> paraMap = new HashMap<>();
			DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
			// An empty grid leaves the method before returnDataToParent, so the save goes ahead
			// with nothing returned to the parent.
			if (rows == null || rows.size() == 0) {
				return;
			}
			// 返回给父单据的数据属性：1. 根据fseq匹配的行；2. 份额；3. 定标数量；4. 结果
			for (DynamicObject row : rows) {
				Map<String, Object> ratioMap = new HashMap<>(2);
				String key = row.getString("fseq");
				ratioMap.put("orderratio", row.getBigDecimal("orderratio"));
				ratioMap.put("cfmqty", row.getBigDecimal("cfmqty"));
				ratioMap.put("result", row.getString("result"));
				paraMap.put(key, ratioMap);
			}
			// The parent reads this seq-keyed map as the return data of its "fillratio" close
			// callback.
			this.getView().returnDataToParent(paraMap);
			break;
		case "process":
			// The work is done by the extension plugin registered under SrcPurlistFillRatioBatch's
			// name, which receives this view and the current data entity.
			this.batchProcess();
			break;
		default:
			break;
		}
	}

	private void batchProcess() {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(this.getView());
		context.setBillObj(this.getModel().getDataEntity(true));
		ExtPluginFactory.executeExtplugin(SrcPurlistFillRatioBatch.class.getSimpleName(),
				context, true, SrcPurlistFillRatioBatch.class.getName());
	}

	/**
	 * 为指定标的的行设置背景色
	 * @param purlistIds 标的ID集合
	 */
	public void setGridColor(Set<String> purlistIds) {
		// Rows match when their purlist value is in the given IDs; the background color is fixed.
		GridColorStyleData styleData = new GridColorStyleData();
		styleData.setView(this.getView());
		styleData.setEntryName("entryentity");
		styleData.setFieldName("purlist");
		styleData.setCondition(purlistIds);
		styleData.setBackColor("#eaebef");
		GridColorStyleUtils.setGridRowColor(styleData);
	}
	
	/**
	 * Returns FAIL with a message when a counted row has a zero share. Otherwise it returns
	 * SUCCESS whose data is empty or a comma-prefixed list of material names whose share total is
	 * not 100. Only rows whose result is in the configured list are counted. As a side effect, a
	 * target with one distinct supplier has its counted rows set to 100 before any check.
	 */
	private Result<String> verifyOrderRatio() {
		StringBuilder materialName = new StringBuilder();
		String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("sourcetype");
		Set<String> sourceTypeSet = PdsCommonUtils.buildSet(SourceTypeEnums.SCHEME_AWARD.getValue(),
				SourceTypeEnums.SCHEME_AWARD2.getValue());
		// Scheme-award source types skip every check, including the single-supplier fill to 100.
		if (sourceTypeSet.contains(sourceType)) {
			return Result.success(materialName.toString());
		}
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		if (rows == null || rows.isEmpty()) {
			return Result.success(materialName.toString());
		}
		// The first row's project decides for the whole grid whether validation applies.
		long projectId = rows.get(0).getLong("purlist.project.id");
		if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
			return Result.success(materialName.toString());
		}
		Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA",
				"orderratio");
		// When the parameter is unset the default is used: ",1,2,5," splits into blanks plus "1",
		// "2" and "5", and the filter keeps those three, which are compared as strings with each
		// row's result.
		String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);
		List<String> orderRatioIndex = Arrays.stream(orderRatio.split(","))
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
		// Rows with no purlist all fall into the "0" group.
		Map<String,List<DynamicObject>> purListMap= rows.stream().filter(
				row->orderRatioIndex.contains(row.getString("result")))
				.collect(Collectors.groupingBy(
						row -> String.valueOf(null == row.getDynamicObject("purlist") ?
								0L :row.getDynamicObject("purlist").getDynamicObject("purlist").getPkValue())));
		for (Map.Entry<String,List<DynamicObject>> purListEntry : purListMap.entrySet()) {
			List<DynamicObject> materialList = purListEntry.getValue();
			Set<String> supplierSet = materialList.stream().filter(row ->
					Objects.nonNull(row.getDynamicObject("supplier"))).map(row->
					row.getDynamicObject("supplier").getString("id")).collect(Collectors.toSet());
			// Rows without a supplier do not count toward the size, but when exactly one distinct
			// supplier remains, every counted row of the group, including supplier-less ones, is
			// set to 100. A group where every supplier is null is left alone.
			if(supplierSet.size()==1){
				for( DynamicObject row : materialList){
					row.set("orderratio",new BigDecimal("100"));
				}
			}
		}
		// This runs after the forced 100s, so a lone supplier with a blank share passes; compareTo
		// makes 0.00 count as zero.
		boolean orderRatioIsBreak= rows.stream().filter(
				row->orderRatioIndex.contains(row.getString("result"))).anyMatch(
						row->BigDecimal.ZERO.compareTo(row.getBigDecimal("orderratio"))==0);
		if(orderRatioIsBreak){
			// The message names every configured result joined by "/", not only those of the
			// failing rows.
			String message=orderRatioIndex.stream().map(
					str-> PdsLettersTypeEnum.fromVal(str).getName()).collect(Collectors.joining("/"));
			return  Result.failure(String.format(
					ResManager.loadKDString("%1$s供应商份额不能为空。","SrcPurlistFillRatio_1","scm-src-formplugin", new Object[0]), message));
		}
		// A disabled SYS108 validator config turns off only the sum check; the zero-share check
		// above has already run.
		QFilter qfilter = new QFilter("number","=","SYS108").and("enable","=",false);
		if (QueryServiceHelper.exists("pds_validatorconfig",qfilter.toArray())) {
			return Result.success(materialName.toString());
		}
		// This grouping also uses the nested purlist's key, but unlike the grouping above, rows
		// without a purlist are excluded.
		Map<String,List<DynamicObject>> purList2Map= rows.stream().filter(
				row->orderRatioIndex.contains(row.getString("result")))
				.filter(
						row->Objects.nonNull(row.getDynamicObject("purlist"))).collect(Collectors.groupingBy(
										row -> String.valueOf(row.getDynamicObject("purlist")
										.getDynamicObject("purlist").getPkValue())));
		for (Map.Entry<String,List<DynamicObject>> purList2Entry : purList2Map.entrySet()) {
			// Example: shares 60 and 40 total 100 and pass; 60 and 30 total 90, so a comma and the
			// first row's material name are appended.
			BigDecimal sum =purList2Entry.getValue().stream().map(e ->e.getBigDecimal("orderratio")).reduce(
					BigDecimal.ZERO,BigDecimal::add);
			if(sum.compareTo(new BigDecimal(100))!=0){
				materialName.append(',').append(
						purList2Entry.getValue().get(0).getDynamicObject(
								"purlist").getString("materialnane"));
			}
		}
		return Result.success(materialName.toString());
	}
	
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		BasedataEdit supplierid= this.getControl("supplierid");
		// Attaches the method reference to the header supplier field's F7.
		supplierid.addBeforeF7SelectListener(this::beforeF7Select);
	}

	/**
	 * 重写beforeF7Select方法，使供应商基础资料的过滤条件仅为参与供应商
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		// IDs come from the current grid rows, so the F7 list follows the rows as they stand, with
		// duplicates collapsed by the set.
		Set<Long> supplierIds = rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
		QFilter qfilters = new QFilter("id", "in", supplierIds);
		evt.getCustomQFilters().add(qfilters);
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.setCustomParam("setSupStatusShowAll", "true");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only a change to supplierid triggers work; every other field change falls through.
		String proName = e.getProperty().getName();
		switch (proName) {
		case "supplierid":
			this.setOrderRatioBySupplier();
			break;
		default:
			break;
		}
	}

	/**
	 * 切换了供应商，供应商赢标，份额100%
	 */
	private void setOrderRatioBySupplier() {
		// A row whose supplier ID equals the header's wins with a share of 100 and its full qty;
		// every other row loses with 0.
		long supplierId=this.getModel().getDataEntity().getLong("supplierid.id");
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		if (rows.size() == 0) {
			return;
		}
		// The rows are written directly inside the model's init bracket, and updateView then
		// redraws the grid so the new values show.
		this.getModel().beginInit();
		for (DynamicObject row : rows) {
			if (row.getLong("supplier.id") == supplierId) {
				row.set("orderratio", 100);
				row.set("cfmqty", row.get("qty"));
				row.set("result", ResultStatusEnums.WIN.getValue());
			} else {
				row.set("orderratio", 0);
				row.set("cfmqty", 0);
				row.set("result", ResultStatusEnums.LOSE.getValue());
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}
}
