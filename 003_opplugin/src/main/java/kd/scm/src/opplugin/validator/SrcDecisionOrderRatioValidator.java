/*
 * Validates supplier order shares on a project's decision rows. verifyOrderRatio runs only when
 * the project's win rule asks for share checks. It queries non-discarded src_purlistf7 rows with
 * entrystatus C and keeps rows whose result code is in a configured list. Three checks then run in
 * order, stopping at the first failure: no zero share, shares per item summing to 100, and
 * confirmed quantities per item summing to the item quantity.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 定标情况确认-份额校验规则
 */
public class SrcDecisionOrderRatioValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		verifyOrderRatio(context);
	}

	protected void verifyOrderRatio(SrcValidatorData context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		//定标规则设置中为是否校验份额
		if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
			return;
		}

		// 查询报价单标的信息
		QFilter qFilter = new QFilter("project.id", "=", projectId);
		qFilter.and("isdiscarded", "=", "0");
		qFilter.and("entrystatus", "=", "C");
		// A null or empty id list leaves the query covering all rows of the project.
		if (null != context.getPurlistIds() && context.getPurlistIds().size() > 0) {
			qFilter.and("purlist", "in", context.getPurlistIds());
		}
		String selectFields = "purlist.id,purlist.materialnane,result,entrystatus,orderratio,qty,cfmqty";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qFilter.toArray());

		Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
		// When the parameter is absent, the comma-wrapped default is used; splitting it and
		// dropping empty pieces gives the list [1, 2, 5].
		String orderRatio = String
				.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);

		//份额范围集合
		List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		//范围内的定标结果份额不能为0
		boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex
				.contains(row.getString("result")))
				.filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
				.anyMatch(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("orderratio")) == 0);
		if(orderRatioIsBreak){
			//获取定标结果value对应的name
			String message = orderRatioIndex.stream()
					.map(str -> PdsLettersTypeEnum.fromVal(str).getName())
					.collect(Collectors.joining("/"));
			context.setMessage(String.format(ResManager.loadKDString("%1$s供应商份额不能为空。",
					"SrcDecisionOrderRatioValidator_0", "scm-src-opplugin", new Object[] {}), message));
			context.setSucced(false);
			return;
		}

		// 份额之和 = 100%
		List<String> tatioResult = new ArrayList<>(16);
		//定标数量之和 = 标的数量
		List<String> qtyResult = new ArrayList<>(16);
		// The same filter as above is applied, and rows are grouped per item id so that shares and
		// quantities are totalled per item.
		Map<String, List<DynamicObject>> purListMap = rows.stream().filter(row -> orderRatioIndex
				.contains(row.getString("result")))
				.filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
				.collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
		for (Map.Entry<String, List<DynamicObject>> purListEntry : purListMap.entrySet()) {
			List<DynamicObject> entries = purListEntry.getValue();
			//只有一条不进入校验
			if(entries.size() == 1){
				continue;
			}
			//份额是否为100%校验
			BigDecimal tatioSum = entries.stream().map(e -> e.getBigDecimal("orderratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// For example, shares of 60 and 40 total 100 and pass, while 60 and 30 total 90 and
			// put the item's name on the list.
			if (tatioSum.compareTo(new BigDecimal(100)) != 0){
				tatioResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
			}

			//标的数量 = 定标数量 校验
			BigDecimal qtySum = entries.stream().map(e -> e.getBigDecimal("cfmqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The item quantity is read from the first row of the group; with qty 10, confirmed
			// quantities of 6 and 4 pass.
			BigDecimal qty = entries.get(0).getBigDecimal("qty");
			if(qtySum.compareTo(qty) != 0){
				qtyResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
			}
		}

		String tatioMaterialName = String.join(",", tatioResult);
		if (StringUtils.isNotEmpty(tatioMaterialName)) {
			// "%。" is passed as the value for %2$s, so the message ends with a percent sign
			// without a literal % being placed in the format pattern.
			context.setMessage(String.format(ResManager.loadKDString("标的名称为%1$s的份额之和必须为100%2$s",
                    "SrcDecisionOrderRatioValidator_1", "scm-src-opplugin", new Object[] {}), tatioMaterialName, "%。"));
			context.setSucced(false);
			return;
		}

		String qtyMaterialName = String.join(",", qtyResult);
		// The quantity message can only appear when the share check found nothing, since a share
		// failure returns first.
		if (StringUtils.isNotEmpty(qtyMaterialName)) {
			context.setMessage(String.format(ResManager.loadKDString("标的名称为%1$s的定标数量之和必须等于标的数量",
					"SrcDecisionOrderRatioValidator_2", "scm-src-opplugin", new Object[] {}), qtyMaterialName));
			context.setSucced(false);
		}

	}
}
