/*
 * Checks that a src_compare_config record names a recommended comparison scheme, either one for
 * the whole project or one per package. validate reloads the config and passes early for win rule
 * C010906, for ruleassess "4", or for the negotiate-sole source types. Otherwise, when ispkgscheme
 * is off, it requires the single scheme field. When ispkgscheme is on, it matches each
 * src_packagef7 package of the project against the per-package rows and lists the names of
 * packages without a scheme.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 报价比较配置-校验器（寻源-三方比价配置） 
 *
 */
public class SrcCompareCfgValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		// The config is loaded by the bill's key, so its reference fields such as winrule.number
		// can be read.
		DynamicObject cfgObj = BusinessDataServiceHelper.loadSingle(validatorData.getBillObj().getPkValue(), "src_compare_config");
		//定标规则为C010906时不需要进入这个校验。
		String winRuleNumber = cfgObj.getString("winrule.number");
		if("C010906".equals(winRuleNumber)){
			validatorData.setSucced(true);
			return;
		}
		if("4".equals(cfgObj.getString("ruleassess"))){
			//不需要配置推荐方案。
			validatorData.setSucced(true);
			return;
		}
		//寻源类型为谈判单一源则“推荐方案”能够为空
		DynamicObject sourcetype = cfgObj.getDynamicObject("sourcetype");
		// The empty default means a missing source type never matches the sole-source set.
		String sourcetypeNum = "";
		if (sourcetype != null){
			sourcetypeNum = sourcetype.getString("number");
		}
		Set<String> sourceTypeSet = PdsCommonUtils.buildSet(new String[]{
				SourceTypeEnums.NEGOTIATE_SOLE.getValue(), SourceTypeEnums.NEGOTIATE_SOLE2.getValue()});
		if (sourceTypeSet.contains(sourcetypeNum)){
			validatorData.setSucced(true);
			return;
		}
		if (!cfgObj.getBoolean("ispkgscheme")){
			// In this branch a missing scheme fails the check without setting any message.
			if (cfgObj.getDynamicObject("scheme") == null){
				validatorData.setSucced(false);
			}
			return;
		}
		
		// Keys are package ids held as strings so they match the id column of the package query; a
		// later row for the same package overwrites an earlier one.
		Map<String, String> pkgSchemeMap = new HashMap<>();
		DynamicObjectCollection rows = cfgObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject row : rows){
			pkgSchemeMap.put(row.getString("package.id"), row.getString("pkgscheme.id"));
		}
		DynamicObjectCollection pkgRows = QueryServiceHelper.query("src_packagef7", "id,packagename", 
				new QFilter[]{new QFilter("project", "=", Long.parseLong(validatorData.getBillObj().getPkValue().toString()))});
		StringBuilder sb = new StringBuilder();
		for (DynamicObject pkgRow : pkgRows){
			// A package with no row, or whose row maps to null, is reported; with packages Lot1,
			// Lot2 and Lot3 and only Lot2 configured, the list becomes "Lot1;Lot3".
			if (pkgSchemeMap.get(pkgRow.getString("id")) == null){
				if (sb.length() > 0){
					sb = sb.append(';').append(pkgRow.getString("packagename"));
				} else {
					sb = sb.append(pkgRow.getString("packagename"));
				}
			} 			
		}
		
		if (sb != null && sb.length() > 0){			
			validatorData.setSucced(false);
			// The package list fills %1$s, and the message ends with a newline.
			validatorData.setMessage(new StringBuilder(String.format(ResManager.loadKDString("这些标段未设置比价方案： %1$s", 
					"SrcCompareCfgValidator_0", "scm-src-opplugin", new Object[] {}), sb)).append("\n").toString());
		}
	}
}
