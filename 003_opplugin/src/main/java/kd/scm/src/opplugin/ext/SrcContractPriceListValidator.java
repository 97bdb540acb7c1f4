/*
 * Checks each bill before a purchase price list and source list are generated from it. For each
 * entry row it checks four things: the due date is present and not before today, the row has not
 * already generated both documents, the supplier is a formal supplier, and the supplier is not a
 * potential supplier. Either of two cases stops the row loop and skips later rows: a row that
 * already has both numbers, or a supplier that is not formal. All errors are added against the
 * bill being checked.
 */
package kd.scm.src.opplugin.ext;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 生成采购价目表和货源清单前的校验
 */
public class SrcContractPriceListValidator extends AbstractValidator implements IExtendPlugin{
	
	
	public void validate(){
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject model = rowDataEntity.getDataEntity();
			DynamicObjectCollection entryentity = model.getDynamicObjectCollection("entryentity");
			// Starts true, so a bill with no rows or only formal suppliers does not get the
			// formal-supplier error.
			boolean flag=true;
			for (DynamicObject row : entryentity) {
				//失效日期校验
				Date duedate = row.getDate("duedate");
				// A missing due date is treated as expired; any date not before today's value
				// passes.
				if(duedate==null || duedate.before(TimeServiceHelper.today())){
					this.addErrorMessage(rowDataEntity, String.format(
							ResManager.loadKDString("第%1$s行数据失效日期需大于等于今天，请调整失效日期后再下推",
									"SrcContractPriceListValidator_2", "scm-src-opplugin", new Object[0]),
							row.getInt("seq")));
				}
				//不允许重复生成采购价目表和货源清单
				if (StringUtils.isNotBlank(row.getString("pricelistno")) && StringUtils.isNotBlank(row.getString("sourcelistno"))) {
					// Fires only when both numbers are filled in; a row with just one of them
					// passes this check.
					this.addErrorMessage(rowDataEntity, String.format(
							ResManager.loadKDString("单据:%1$s,已生成采购价目表和货源清单",
									"SrcContractPriceListValidator_3", "scm-src-opplugin", new Object[0]),
							model.getString("billno")));
					break;
				}
				//判断供应商是否为正式供应商，只要有一个为不是正式供应商标志即为false。
				flag = SupplierUtil.isBdSupplier(row);
				// The first non-formal supplier ends the loop, so later rows are not checked for
				// due date or potential supplier, and the formal-supplier message is added once
				// after the loop.
				if (!flag) {
					break;
				}
				//验证潜在供应商
				if(SupplierUtil.isQZGYS(row.getLong("supplier_id"))){
					// The potential-supplier check uses supplier_id, and each row that fails it
					// adds its own message with the row's seq.
					this.addErrorMessage(rowDataEntity,
							MessageFormat.format(ResManager.loadKDString(
									"第{0}行供应商为潜在供应商",
									"SrcContractPriceListValidator_1",
									"scm-src-opplugin", new Object[0]), row.getInt("seq")));
				}
			}
			if (!flag) {
				this.addErrorMessage(rowDataEntity,ResManager.loadKDString(
						"先维护正式供应商数据后再关联生成采购价目表和货源清单",
								"SrcContractPriceListValidator_0", "scm-src-opplugin", new Object[0]));
			}
		}
	}
}
