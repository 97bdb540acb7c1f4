/*
 * Checks bills before supply prices and source lists are pushed from them, in two passes over the
 * data entities. The first pass checks each entry row's supplier for formal status and
 * potential-supplier status, stopping at the first non-formal supplier. The second pass checks,
 * for each row, that purchase information exists for the material in the bill's organization, and
 * that the row has no supply price id and no source list id yet. Missing purchase information is
 * collected and reported in one message per bill, while the other errors are added row by row.
 */
package kd.scm.src.opplugin.ext;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 下推供货价格和货源清单前的校验
 */
public class SrcContractToEasPriceListValidator extends AbstractValidator implements IExtendPlugin{

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject model = rowDataEntity.getDataEntity();
			DynamicObjectCollection entryentity = model.getDynamicObjectCollection("entryentity");
			// Starts false, so a bill with no entry rows also gets the formal-supplier error added
			// after the loop.
			boolean flag = false;
			for (DynamicObject row : entryentity) {
				// The first row whose supplier is not formal stops the loop, leaving flag false.
				flag = SupplierUtil.isBdSupplier(row);
				if (!flag) {
					break;
				}
				// Each remaining row with a potential supplier adds its own message with its seq.
				if (SupplierUtil.isQZGYS(row.getLong("supplier_id"))) {
					this.addErrorMessage(rowDataEntity,
							MessageFormat.format(ResManager.loadKDString(
									"第{0}行供应商为潜在供应商",
									"SrcContractToEasPriceListValidator_4",
									"scm-src-opplugin", new Object[0]), row.getInt("seq")));
				}
			}
			if(!flag){
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString(
						"先维护正式供应商数据后再关联生成供货价格",
						"SrcContractToEasPriceListValidator_0", "scm-src-opplugin", new Object[0]));
			}
		}
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject model = rowDataEntity.getDataEntity();
			// The bill's organization limits the purchase-information lookup in every row of this
			// bill.
			long orgId = model.getLong("org.id");
			DynamicObjectCollection entryentitys = model.getDynamicObjectCollection("entryentity");

			// Holds 1-based positions rather than seq values: rows at indexes 0 and 2 with no
			// purchase information add 1 and 3.
			Set<Integer> indexSet = new HashSet<>(16);
			for (int i = 0; i < entryentitys.size(); i++) {
				// Runs one existence query per row.
				boolean exists = isExistsMaterialPurchaseInfo(
						entryentitys.get(i).getLong("material.id"), orgId);
				if (!exists) {
					indexSet.add(i + 1);
				}
				String pricelistno = entryentitys.get(i).getString("pricelistid");
				// Supply-price and source-list ids are checked separately, so a row that has both
				// gets two messages.
				if (StringUtils.isNotEmpty(pricelistno)) {
					this.addErrorMessage(rowDataEntity,
							MessageFormat.format(
									ResManager.loadKDString("第{0}行已生成供货价格,无法再次生成",
											"SrcContractToEasPriceListValidator_1", "scm-src-opplugin", new Object[0]),
									entryentitys.get(i).getInt("seq")));
				}
				String sourcelistno = entryentitys.get(i).getString("sourcelistid");
				if (StringUtils.isNotEmpty(sourcelistno)) {
					this.addErrorMessage(rowDataEntity,
							MessageFormat.format(
									ResManager.loadKDString("第{0}行已生成货源清单,无法再次生成",
											"SrcContractToEasPriceListValidator_2", "scm-src-opplugin", new Object[0]),
									entryentitys.get(i).getInt("seq")));
				}
			}
			// All missing positions are joined with commas into one message, such as "1,3".
			if (!CollectionUtils.isEmpty(indexSet)) {
				String indexStr = indexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
				this.addErrorMessage(rowDataEntity,
						MessageFormat.format(ResManager.loadKDString(
								"第{0}行分录物料在物料采购信息中不存在，请先维护物料采购信息再下推供货价格和货源清单。",
								"SrcContractToEasPriceListValidator_3", "scm-src-opplugin", new Object[0]), indexStr));
			}

		}

	}
	
	/**
	 * Combines the organization-scoped base-data filter for the material purchase-info entity with
	 * masterid equal to the material id, and returns true when at least one record matches.
	 */
	private boolean isExistsMaterialPurchaseInfo(long materialId, long orgId) {
		QFilter masterFilter = new QFilter("masterid", "=", materialId);
		QFilter strategyFilter = BaseDataServiceHelper.getBaseDataFilter(
						FormMetadataCache.getFormConfig("bd_materialpurchaseinfo").getEntityTypeId(), orgId);
		BizLog.log("SrcContractUtils query materialpurchaseinfo filter:" + strategyFilter.and(masterFilter).toString());
		return QueryServiceHelper.exists("bd_materialpurchaseinfo",
				new QFilter[] { strategyFilter.and(masterFilter) });
	}

}
