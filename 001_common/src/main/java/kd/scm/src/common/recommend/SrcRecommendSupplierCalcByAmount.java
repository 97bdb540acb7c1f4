/*
 * Ranks a sourcing project's suppliers by the amounts on their purchase-list rows and stores the
 * result in the context's paramMap2 for SrcRecommendSupplierRank. Tax type picks the amount field,
 * and the scheme's rank type is passed to the ranking helper as a flag. For manage type "2" the
 * ranking is done separately inside each package, with keys "packageId_supplierId". Otherwise all
 * rows are ranked together, keyed by supplier id.
 */
package kd.scm.src.common.recommend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCalculateUtils;

/**
 * @desc 按金额计算供应商排名
 *
 */
public class SrcRecommendSupplierCalcByAmount implements ISrcRecommendSupplier {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// 按金额计算排名及是否入选
		calcRankMap(context);
	}
	
	/**
	 * 按金额计算排名及是否入选
	 * @param context 扩展插件上下文
	 */
	protected void calcRankMap(ExtPluginContext context) {
		DynamicObject projectF7 = context.getProjectObj().getDynamicObject("projectf7");
		//项目类型
		String manageType = projectF7.getString("managetype");
		//根据计税类型确定取值字段
		String taxType = projectF7.getString("taxtype");
		// Tax type "2" uses locamount. Any other value, including null, uses loctaxamount.
		String valueField = "2".equals(taxType) ? "locamount" : "loctaxamount";
		//获取排名类型
		DynamicObject ruleObj = QueryServiceHelper.queryOne("src_project_rule", "scheme.ranktype", 
				new QFilter[]{new QFilter("id", "=", context.getProjectId())});
		// The rank type is read from the project rule whose id equals the project id. Only the
		// check "2".equals(rankType) reaches the ranking helper.
		String rankType = ruleObj.getString("scheme.ranktype");
		//选取个数
		int selectNum = projectF7.getInt("biderqty") > 0 ? projectF7.getInt("biderqty") : 9999;
		//查询条件组装
		QFilter qFilter = new QFilter("project", "=", context.getProjectId());
		// Rows must be non-discarded, have a supplier, have entry status B or C, and have a
		// positive amount in either amount field.
		qFilter.and("isdiscarded", "=", "0");
		qFilter.and("supplier", ">", 0);
		qFilter.and(new QFilter("entrystatus", "=", "B").or("entrystatus", "=", "C"));
		qFilter.and(new QFilter("locamount", ">", 0).or("loctaxamount", ">", 0));
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", 
				"package.id,suppliertype,supplier.id,locamount,loctaxamount", qFilter.toArray());
		// No qualifying rows means nothing can be ranked. The step fails with a message, and
		// paramMap2 is left as it was.
		if(rows.size() == 0){
			context.setMessage(ResManager.loadKDString("没有符合条件的采购清单，可能是供应商未报价", "SrcRecommendSupplierCalcByAmount_0", "scm-src-common", new Object[0]));
			context.setSucced(false);
			return;
		}
		
		Map<String, Map<String,Object>> rankMap = new HashMap<String, Map<String,Object>>();
		//分包项目，截取的key需要带上包
		if("2".equals(manageType)) {
			//按包号聚合
			Map<String, List<DynamicObject>> pacakgeMap = rows.stream().collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id"))));
			for (Map.Entry<String, List<DynamicObject>> entry : pacakgeMap.entrySet()) {
				Map<String, List<DynamicObject>> groupMap = entry.getValue().stream().collect(
						Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id")) + '_' + String.valueOf(e.getLong("supplier.id"))));
				Map<String, Map<String,Object>> rankMapTemp = PdsCalculateUtils.getRankMapFromGroupMap(groupMap, valueField, "2".equals(rankType), selectNum);
				// Keys carry the package id, so merging the per-package results cannot overwrite
				// entries from another package.
				rankMap.putAll(rankMapTemp);
			}
		} else {
			//按照供应商聚合
			Map<String, List<DynamicObject>> groupMap = rows.stream().collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("supplier.id"))));
			Map<String, Map<String, Object>> rankMapTemp = PdsCalculateUtils.getRankMapFromGroupMap(groupMap, valueField, "2".equals(rankType), selectNum);
			rankMap.putAll(rankMapTemp);
		}
		// SrcRecommendSupplierRank reads this map through getParamMap2.
		context.setParamMap2(rankMap);
	}

}
