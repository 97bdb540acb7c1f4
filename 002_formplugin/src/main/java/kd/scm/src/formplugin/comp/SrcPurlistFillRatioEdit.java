/*
 * Parent bill plugin that opens the share-entry modal and writes its results back onto the entry
 * grid. On the fillratio operation it checks that the parent's project is not closed or
 * terminated, serializes the editable rows into a seq-keyed map, and opens src_orderratio with a
 * close callback. When a parent view exists, the operation itself is canceled on every path. When
 * the modal closes, closedCallBack passes the returned seq-keyed map to fillOrderRatio, which
 * copies share, confirmed quantity and result onto the matching rows.
 */
package kd.scm.src.formplugin.comp;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcQuickPurUtil;

public class SrcPurlistFillRatioEdit extends AbstractBillPlugIn {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IFormView parentView= this.getView().getParentView();
		// Nothing happens without a parent view, since the project id is the primary key of the
		// parent's data entity.
		if(Objects.isNull(parentView)){
			return;
		}
		if ("fillratio".equals(operateKey)) {
			// 状态为已决策的行不允许修改份额、定标数量和结果。
			// 单据关闭或终止，不允许修改份额、定标数量、结果。
			long projectId = SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity());
			if (PdsCommonUtils.isCloseOrTerminated(projectId)) {
			    this.getView().showErrorNotification(ResManager.loadKDString("该寻源项目已终止，不允许再 填写份额","SrcPurlistFillRatioEdit_0","scm-src-formplugin", new Object[0]));
			    args.setCancel(true);
			    return;
			}
			Map<String, Map<String, Object>> purlistMap = this.getPurlistMap();
			// getPurlistMap returns null when there are no rows and an empty map when every row is
			// filtered out; both cancel silently, with no message.
			if (purlistMap == null || purlistMap.size() <= 0) {
				args.setCancel(true);
				return;
			}
			Map<String, Object> paraMap = new HashMap<>(1);
			paraMap.put("projectid", projectId);
			// Sent as JSON; the modal's beforeBindData turns it back into ordered rows keyed by
			// seq.
			paraMap.put("purlistid", SerializationUtils.toJsonString(purlistMap));
			paraMap.put("sourcetype", parentView.getModel().getDataEntity().getString("sourcetype.number"));
			// Quick purchase is evaluated against src_decision; the modal uses the flag to hide
			// rank and system result.
			paraMap.put("isQuickPurchase",SrcQuickPurUtil.isQuickPurchase(getView(), Collections.singletonList("src_decision")));
			paraMap.put("ismultipackage",this.getModel().getValue("ismultipackage"));
			OpenFormUtils.openDynamicPage(this.getView(),"src_orderratio", ShowType.Modal, paraMap, new CloseCallBack(this, "fillratio"));
			// Canceled so the fillratio operation stops here; the rows are updated later in
			// closedCallBack.
			args.setCancel(true);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "fillratio":
			// 返回给父单据的数据属性：1. 根据seq匹配的行；2. 份额；3. 定标数量；4. 结果
			this.fillOrderRatio((Map<String, Map<String, Object>>) closedCallBackEvent.getReturnData());
			break;
		default:
			break;
		}
	}

	/**
	 * 获取分录数据到Map
	 * @return Map<String,Map<String,Object>> 分录数据
	 */
	private Map<String, Map<String, Object>> getPurlistMap() {
		Map<String, Map<String, Object>> purlistMap = null;
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		if (rows == null ||rows.size() == 0) {
			return null;
		}
		// Only open rows that are neither discarded nor decided are offered, ordered by target
		// sequence and then rank. For example (1, rank 2), (1, rank 1), (2, rank 1) become (1, 1),
		// (1, 2), (2, 1), and the LinkedHashMap keeps that order.
		ToLongFunction<DynamicObject> function= obj->obj.getLong("purlist.purlistseq");
		List<DynamicObject> sList=rows.stream()
                .filter(row-> !row.getBoolean("isdiscarded"))
                .filter(row->!row.getBoolean("isdecision"))
				.filter(row->Objects.equals(ProjectStatusEnums.OPENED.getValue(),row.getString("entrystatus")))
                .sorted(Comparator.comparingLong(function)
                .thenComparingLong(row -> row.getLong("rank")))
                .collect(Collectors.toList());
		purlistMap=new LinkedHashMap<>(sList.size());
		for(DynamicObject row : sList ){
			Map<String, Object> dataMap = new HashMap<>();
			long srcEntryId = row.getLong("srcentryid");
			// A row without a source entry falls back to its own primary key as entryid.
			dataMap.put("entryid", srcEntryId == 0 ? PdsCommonUtils.object2Long(row.getPkValue()) : srcEntryId);
			dataMap.put("purlist", row.getLong("purlist.id"));
			dataMap.put("suppliertype", row.getString("suppliertype"));
			dataMap.put("supplier", row.getLong("supplier.id"));
			dataMap.put("result", row.getString("result"));
			dataMap.put("orderratio", row.getBigDecimal("orderratio"));
			dataMap.put("cfmqty", row.getBigDecimal("cfmqty"));
			dataMap.put("qty", row.getBigDecimal("qty"));
			dataMap.put("unit", row.getLong("unit.id"));
			dataMap.put("rank", row.getInt("rank"));
			dataMap.put("sysresult", row.getString("sysresult"));
			dataMap.put("materialnane", row.getString("materialnane"));
			// Keyed by the row's seq string; the modal stores it as fseq and returns the same
			// keys.
			purlistMap.put(row.getString("seq"), dataMap);
		}
		return purlistMap;
	}

	/**
	 * 填写分录
	 * @param paraMap 参数
	 */
	private void fillOrderRatio(Map<String, Map<String, Object>> paraMap) {
		if (paraMap == null || paraMap.size() == 0) {
			return;
		}
		DynamicObjectCollection purlistRows = this.getModel().getEntryEntity("entryentity");
		if (purlistRows == null ||purlistRows.size() == 0) {
			return;
		}
		int index = 0;
		// index tracks the row position because setValue addresses entry rows by index. Rows
		// missing from the map, such as decided or discarded ones, are skipped but still counted.
		for(DynamicObject purlistRow : purlistRows){
			Map<String, Object> ratioMap = paraMap.get(purlistRow.getString("seq"));
			if (ratioMap != null) {
				this.getModel().setValue("orderratio", ratioMap.get("orderratio"), index);
				this.getModel().setValue("cfmqty", ratioMap.get("cfmqty"), index);
				this.getModel().setValue("result", ratioMap.get("result"), index);
			}
			index++;
		}
	}
}
