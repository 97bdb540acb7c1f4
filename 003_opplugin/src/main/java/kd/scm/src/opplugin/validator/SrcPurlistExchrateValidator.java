/*
 * Checks, before submit, that each sourcing entry of the project has an exchange rate between its
 * quote currency and the local currency. It loads src_purlistf7 rows for the bill's project id
 * that have status "C", are not discarded, and have a null or zero rate. Each such row whose two
 * currencies differ adds one line to a combined failure message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 招标单提交校验.
 */

public class SrcPurlistExchrateValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * 验证入口
	 * 
	 */
	@Override
	public void validate(SrcValidatorData validatorData) {
		// The result starts as success, and only the gaps found below turn it to failure. A
		// non-positive project id returns early with success kept.
		validatorData.setSucced(true);
		long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
		if (projectId <= 0) {
			return;
		}
		// 查询报价币别与本币之间汇率未维护的分录
		QFilter qFilters = new QFilter("project.id", "=", projectId)
				.and("entrystatus", "=", "C")
				.and("isdiscarded", "=", "0")
				.and(new QFilter("exrate", "is null", "").or("exrate", "=", 0));
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7",
				"suppliertype,supplier,materialnane,currency,loccurr", qFilters.toArray());
		if (null != rows && rows.length > 0) {
			StringBuilder builder = new StringBuilder();
			String tips = ResManager.loadKDString("报价币别{%1$s}与本币{%2$s}的汇率。", "SrcPurlistExchrateValidator_2", "scm-src-opplugin", new Object[0]);
			for (DynamicObject row : rows) {
				long loccurrId = row.getLong("loccurr.id");
				long currencyId = row.getLong("currency.id");
				// A row whose quote currency equals the local currency needs no rate, so its
				// missing rate is not reported; for example, currency id 5 and local id 5 are
				// skipped.
				if (loccurrId != currencyId) {
					// The newline goes only between entries, so the list has no trailing line
					// break.
					if (builder.length() > 0) {
						builder.append('\n');
					}
					String currency = row.getString("currency.name");
					String loccurrency = row.getString("loccurr.name");
					builder.append(String.format(tips, new Object[] { currency, loccurrency }));
				}
			}
			if (builder.length() > 0) {
				validatorData.setSucced(false);
				validatorData.setMessage(String.format(ResManager.loadKDString(
						"供应商的报价币别与本币的汇率未维护，请先维护汇率表，然后再进行综合计算或提交。明细如下：\n%1$s",
						"SrcPurlistExchrateValidator_3", "scm-src-opplugin", new Object[0]),
						new Object[] { builder }));
			}
		}
	}
}
