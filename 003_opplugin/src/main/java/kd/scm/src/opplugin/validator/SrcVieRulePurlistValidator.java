/*
 * For bidding patterns "2" and "3" on a project bill, requires every row of every component in the
 * audited purchase list to have a positive starting price. The purchase list is looked up with the
 * bill's own id, and nothing is checked unless an audited one exists. For each component key from
 * the list's template, the component's tax type selects either the untaxed (maxprice) or the taxed
 * (maxtaxprice) price field. Bad rows are collected under the component's display title. Checking
 * stops at the first component that has errors.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价模式为2或3时，校验已审核采购清单的起标价必须大于0。
 *
 */
public class SrcVieRulePurlistValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		Long projectId = billObj.getLong("id");
		QFilter purlistFilter = new QFilter("id", "=", projectId);
		purlistFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		// A missing or unaudited purchase list passes silently, even when viepattern is blank.
		boolean isAudidt = QueryServiceHelper.exists("src_purlist", purlistFilter.toArray());
		if(!isAudidt){
			return;
		}
		String viePattern = billObj.getString("viepattern");
		// A blank pattern fails only after an audited list is known to exist.
		if(StringUtils.isBlank(viePattern)){
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("竞价模式不能为空，请先到竞价规则中设置竞价模式。", "SrcVieRulePurlistValidator_0", "scm-src-opplugin", new Object[0]));
			return;
		}
		// Patterns other than "2" and "3" need no starting price.
		if(!viePattern.equals("2") && !viePattern.equals("3")){
			return;
		}
		String pentitykey = billObj.getString("pentitykey");
		if(!Objects.equals(pentitykey , "src_project")){
			return;
		}
		// 起标价
		DynamicObject purlistObj = BusinessDataServiceHelper.loadSingle(projectId, "src_purlist");
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(purlistObj, false);
		
		for (String compKey : compKeyList) {
			DynamicObject compObj = TemplateUtil.getComponentData(billObj.getLong("id"), "src_purlist", compKey);
			String taxType = compObj.getString("taxtype");
			Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);
			// 获取含税或者未稅金額(金額類型)
			String maxPriceField;
			String fieldName;
			// Tax type "2" checks maxprice; any other value checks maxtaxprice.
			if(taxType.equals("2")){
				maxPriceField = "maxprice";
				fieldName = ResManager.loadKDString("未税起标价", "SrcVieRulePurlistValidator_1", "scm-src-opplugin", new Object[0]);
			}else{
				maxPriceField = "maxtaxprice";
				fieldName = ResManager.loadKDString("含税起标价", "SrcVieRulePurlistValidator_2", "scm-src-opplugin", new Object[0]);
			}
			DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
			if(CollectionUtils.isEmpty(rows)){
				continue;
			}
			int i = 1;
			StringBuilder sb = new StringBuilder();
			for (DynamicObject row : rows) {
				// Zero or a negative price counts as missing, matching the "may not be empty"
				// message.
				if(row.getBigDecimal(maxPriceField).compareTo(BigDecimal.ZERO) <= 0){
					// The component title is written once, before that component's first bad row.
					if(sb.length() == 0){
						String showTitle = PdsCommonUtils.getShowCompTitle("src_purlist", compKey, PdsCommonUtils.getCompRegData("src_purlist", compKey));
						sb.append(showTitle).append('\n');
					}
					sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行, {1} 时，{2} 不允许为空。", "SrcVieRulePurlistValidator_3", "scm-src-opplugin", new Object[0]), i, viePatternTitleMap.get("viepattern"), fieldName));
					sb.append('\n');
				}
				i++;
			}
			// Only the first failing component is reported, because the loop breaks right after
			// its message is set.
			if(StringUtils.isNotBlank(sb.toString())){
				context.setSucced(false);
				context.setMessage(sb.toString());
				break;
			}
		}
		return;
	}

}
