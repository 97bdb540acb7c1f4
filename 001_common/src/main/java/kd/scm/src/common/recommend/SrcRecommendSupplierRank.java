/*
 * Writes the rank map left in paramMap2 onto the project's invited-supplier rows. It depends on
 * one of the calculating steps having filled that map first. Each row is looked up under the same
 * key scheme the calculators use. A found entry sets the current rank and validity, and the row is
 * selected only if valid. Rows with no entry get rank 0, invalid and unselected. All rows are
 * saved in one call.
 */
package kd.scm.src.common.recommend;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @desc 更新供应商的排名及是否入选状态
 *
 */
public class SrcRecommendSupplierRank implements ISrcRecommendSupplier {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// 排名处理操作
		rankHandle(context);
	}
	
	/**
	 * 排名处理操作
	 * @param context
	 */
	protected void rankHandle(ExtPluginContext context) {
		DynamicObject projectF7 = context.getProjectObj().getDynamicObject("projectf7");
		//项目类型
		String manageType = projectF7.getString("managetype");
		// This key choice must match the one used by the calculating steps, or no row will find
		// its entry.
		boolean isByPackage = "2".equals(manageType);
		
		QFilter qFilter = new QFilter("billid", "=", context.getProjectId());
		String selectFields = "package.id,suppliertype,supplier.id,currentrank,isvalid,isselect";
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_supplierinvite", selectFields, qFilter.toArray());
		if(rows.length == 0){
			context.setMessage(ResManager.loadKDString("没有符合条件的邀请供应商", "SrcRecommendSupplierRank_0", "scm-src-common", new Object[0]));
			context.setSucced(false);
			return;
		}
		//更新确定的邀请供应商
		Map<String, Map<String,Object>> rankMap = context.getParamMap2();
		for (DynamicObject row : rows) {
			String rowKey = null;
			if(isByPackage) {
				rowKey = String.valueOf(row.getLong("package.id")) + '_' + String.valueOf(row.getLong("supplier.id"));
			} else {
				rowKey = String.valueOf(row.getLong("supplier.id"));
			}
			Map<String, Object> valueMap = rankMap.get(rowKey);
			// A missing or empty entry falls to the else branch and is reset.
			if(null != valueMap && valueMap.size() != 0){
				row.set("currentrank",valueMap.get("rank"));
				row.set("isvalid", valueMap.get("isvalid"));
				//有效供应商自动选中
				if(row.getBoolean("isvalid")){
					row.set("isselect", "1");
				}else{
					row.set("isselect", "0");
				}
			} else{
				//对于未被评审到的供应商，排名设为0、默认无效、取消选中
				row.set("currentrank",0);
				row.set("isvalid", "0");
				row.set("isselect", "0");
			}
		}
		
		// Every loaded row is saved, whether it was updated from the map or reset.
		PdsCommonUtils.saveDynamicObjects(rows);

	}

}
