/*
 * Finds contract entries in "src_contractentry" whose bdsupplier is 0 and copies each entry's
 * numeric suppliernumber into bdsupplier. It then saves the changed rows and reports how many were
 * saved on the view. Entries with a blank supplier number are neither saved nor counted. When no
 * entry matches the filter, only a "nothing to update" message is shown.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcDataUpgradeBdSupplier implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		updateBdSupplierData(context);
	}

	/**
	 * 更新合同中的供应商库
	 * 
	 * @param context
	 */
	private void updateBdSupplierData(ExtPluginContext context) {
		IFormView view = context.getView();
		DynamicObject[] objs = BusinessDataServiceHelper.load("src_contractentry", "id, bdsupplier,suppliernumber",
				new QFilter[] { new QFilter("bdsupplier", "=", 0L) });
		if (objs.length == 0) {
			String message = ResManager.loadKDString("没有查询到需要更新的数据。", "SrcDataUpgradeBdSupplier_0", "scm-src-common");
			view.showMessage(message);
			return;
		}
		List<DynamicObject> objList = new ArrayList<>(objs.length);
		for (DynamicObject obj : objs) {
			String suppliernumber = obj.getString("suppliernumber");
			if (StringUtils.isNotBlank(suppliernumber)) {
				// Long.parseLong throws NumberFormatException on a non-numeric supplier number;
				// since saving happens after the loop, that ends the run with nothing saved.
				obj.set("bdsupplier", Long.parseLong(suppliernumber));
				objList.add(obj);
			}
		}
		PdsCommonUtils.saveDynamicObjects(objList);
		String successMessage = ResManager.loadKDString("供应商库(bd_supplier)成功，升级成功条数：%1$s",
				"SrcDataUpgradeBdSupplier_1", "scm-src-common");
		// The %1$s placeholder gets the number of rows actually saved; for example, 5 loaded
		// entries of which 3 have a non-blank number report 3.
		view.showMessage(String.format(successMessage, objList.size()));
	}
}
