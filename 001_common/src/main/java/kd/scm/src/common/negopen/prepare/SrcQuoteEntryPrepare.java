/*
 * Builds the map from negotiation detail id to quote detail row and stores it in the context for
 * the write-back step. It loads quote bills of each component form named in the context's
 * component map, keeping those whose detail rows point to the negotiation detail ids. For online
 * negotiation types, only quoted rows are kept. The first row found for an id wins, so the order
 * in which components are visited decides which row is used when a material appears in several
 * formats.
 */
package kd.scm.src.common.negopen.prepare;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.src.common.negopen.ISrcNegOpenPrepare;
import kd.scm.src.common.negopen.SrcNegOpenContext;

import org.apache.commons.lang.StringUtils;

public class SrcQuoteEntryPrepare implements ISrcNegOpenPrepare {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcNegOpenContext context) {
		getQuoteEntryMapByNegId(context);
	}

	/**
	 * @Description 按寻源单明细ID查询各格式的报价明细，物料可能出现在多个格式中
	 * @param context
	 * @Return void
	 **/
	protected void getQuoteEntryMapByNegId(SrcNegOpenContext context) {
		// With no detail ids, the context's map is left unchanged.
		if(context.getNegEntryIds().isEmpty()) return;
		// The ids are turned into strings so they match srcentryid, which is read back as a string
		// below.
		Set<String> negEntryIds = context.getNegEntryIds().stream().map(e->String.valueOf(e)).collect(Collectors.toSet());
		QFilter quoteFilter = new QFilter("entryentity.srcentryid", "in", negEntryIds);
		// Only ONLINE and ONLINE_VIE add the status condition; every other type takes matching
		// rows in any status.
		if( StringUtils.equals(SrcNegotiatetypeEnums.ONLINE.getValue(), context.getNegotiateType()) || 
			StringUtils.equals(SrcNegotiatetypeEnums.ONLINE_VIE.getValue(), context.getNegotiateType()) ) {
			quoteFilter = quoteFilter.and("entryentity.entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
		}
		// 寻源单明细ID与报价明细的映射
		Map<String, DynamicObject> negId_quoteEntryMap = new HashMap<String, DynamicObject>(8);
		
		for( String compKey : context.getCompKey_compObjMap().keySet() ) {
			// 查询使用到的模板，并且根据寻源单明细ID全部查询出来
			String selectFields = DynamicObjectUtil.getEntrySelectfields("id", compKey, "entryentity", false);
			// The compKey serves as the entity name to load, with only the entryentity fields
			// selected.
			DynamicObject[] rows = BusinessDataServiceHelper.load(compKey, selectFields, quoteFilter.toArray());
			if( null == rows || rows.length == 0) continue;
			// 收集报价明细
			for ( DynamicObject row : rows ) {
				getNegId_quoteEntryMap(row, negId_quoteEntryMap);
			}
		}
		context.setNegId_quoteEntryMap(negId_quoteEntryMap);
	}

	/**
	 * 
	 * @Description 根据报价明细，建立寻源单明细ID与报价明细的映射关系
	 * @param row
	 * @param negId_quoteEntryMap
	 * @return void
	 */
	private void getNegId_quoteEntryMap(DynamicObject row, Map<String, DynamicObject> negId_quoteEntryMap) {
		DynamicObjectCollection entryRows = row.getDynamicObjectCollection("entryentity");
		if( null == entryRows || entryRows.size() == 0) return;
		for ( DynamicObject entryRow : entryRows ) {
			String srcEntryId = entryRow.getString("srcentryid");
			// putIfAbsent keeps the first row. If two components both quote detail id 100, the row
			// from the component visited first is the one written back.
			negId_quoteEntryMap.putIfAbsent(srcEntryId, entryRow);
		}
	}

}
