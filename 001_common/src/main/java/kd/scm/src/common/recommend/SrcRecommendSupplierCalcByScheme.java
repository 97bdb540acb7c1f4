/*
 * Builds the same rank map as the amount-based step, but takes ranks from the project's bid
 * assessment results. Rows with a positive rank are sorted by package, supplier and rank, and the
 * first row per key is kept. Each kept row gives its rank, its bizamount as the value, and isvalid
 * "1" when the rank is within the bidder quantity. Keys are "packageId_supplierId" for manage type
 * "2", otherwise the supplier id.
 */
package kd.scm.src.common.recommend;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * @desc 获取方案的标书评审结果，并对供应商计算排名
 *
 */
public class SrcRecommendSupplierCalcByScheme implements ISrcRecommendSupplier {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// 计算排名map
		calcRankMap(context);
	}
	
	/**
	 * 计算排名map
	 * @param context
	 */
	protected void calcRankMap(ExtPluginContext context) {
		DynamicObject projectF7 = context.getProjectObj().getDynamicObject("projectf7");
		//项目类型
		String manageType = projectF7.getString("managetype");
		//选取个数
		int selectNum = projectF7.getInt("biderqty") > 0 ? projectF7.getInt("biderqty") : 9999;
		//获取标书评审结果，按照供应商分组
		QFilter qFilter = new QFilter("billid", "=", context.getProjectId());
		// Rows with a rank of zero or less are not considered.
		qFilter.and("rank", ">", 0);
		// This ordering puts the smallest rank first within each package and supplier, which the
		// grouping below relies on.
		String orderBy = "package,supplier,rank";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidassess_biz", 
				"package.id,suppliertype,supplier.id,bizamount,rank", qFilter.toArray(), orderBy);
		if(rows.size() == 0){
			context.setMessage(ResManager.loadKDString("没有符合条件的评标结果，可能是供应商未报价", "SrcRecommendSupplierCalcByScheme_0", "scm-src-common", new Object[0]));
			context.setSucced(false);
			return;
		}
		
		//每组取第一条记录
		Map<String, DynamicObject> groupMap = null;
		if("2".equals(manageType)) {
			// toList keeps the sorted order, so index 0 holds the best rank. Supplier 7 in package
			// 11 with ranks 2 and 4 keeps rank 2 under key "11_7".
			groupMap = rows.stream().collect(
					Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id")) + '_' + String.valueOf(e.getLong("supplier.id"))
						, Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		} else {
			groupMap = rows.stream().collect(
					Collectors.groupingBy(e -> String.valueOf(e.getLong("supplier.id"))
						, Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		}
		
		Map<String, Map<String,Object>> rankMap = new HashMap<String, Map<String,Object>>(groupMap.size());
		for (Map.Entry<String, DynamicObject> entry : groupMap.entrySet()) {
			Map<String,Object> valueMap = new HashMap<String,Object>(2);
			valueMap.put("rank", entry.getValue().getInt("rank"));
			valueMap.put("value", entry.getValue().getBigDecimal("bizamount"));
			// With a bidder quantity of 3, rank 3 is marked "1" and rank 4 is marked "0". With no
			// quantity set, 9999 makes every rank valid in practice.
			if(entry.getValue().getInt("rank") <= selectNum){
				valueMap.put("isvalid", "1");
			}else{
				valueMap.put("isvalid", "0");
			}
			rankMap.put(entry.getKey(), valueMap);
		}
		// SrcRecommendSupplierRank reads this map through getParamMap2.
		context.setParamMap2(rankMap);
	}

}
