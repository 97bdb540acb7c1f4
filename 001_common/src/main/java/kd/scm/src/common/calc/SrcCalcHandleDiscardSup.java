/*
 * Marks discarded or unqualified bidders on the project's purchase list after bid opening. It
 * reads the bid-opening suppliers for the bill and collects supplier or supplier-package keys that
 * are discarded or have isaptitude "2". It then loads the matching purchase-list rows and sets
 * those rows to invalid with zero ranks, losing results and a zero order ratio. Invalid rows
 * outside the set are restored to opened. A flag on the global context stops the step from
 * repeating once it completes.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcCalcHandleDiscardSup implements ISrcCalculate {
	private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
		if(context.getGlobalContext().isHandleDiscardSup())
			return;
		
		QFilter supFilter = new QFilter("billid", "=", context.getBillId());
		DynamicObjectCollection supRows = QueryServiceHelper.query("src_bidopensupplier",
				"suppliertype,supplier.id,package.id,isdiscard,isaptitude", supFilter.toArray());

		// When there are no bid-opening rows, the flag is not set, so a later call runs the query
		// again.
		if(supRows == null || supRows.size() == 0)
			return;
		//供应商id集合
		Set<Long> supSet = new HashSet<>(16);
		//废标的供应商集合
		Boolean isByPackage = PdsCommonUtils.isByPackage(context.getProjectObj());
		Set<String> discardSupSet = new HashSet<>();
		for(DynamicObject supRow : supRows) {
			supSet.add(supRow.getLong("supplier.id"));
			if(supRow.getBoolean("isdiscard") || "2".equals(supRow.getString("isaptitude"))) {
				// The key depends on whether the project is split by package, so one supplier can
				// be discarded in one package and kept in another.
				String supPkg = PdsCommonUtils.getSup_Pkg_Key(supRow, isByPackage);
				discardSupSet.add(supPkg);
			}
		}
		
		String[] entryStatusArry = {ProjectStatusEnums.INVALID.getValue(),ProjectStatusEnums.OPENED.getValue()};
		QFilter purFilter = new QFilter("project", "=", context.getBillId());
		purFilter.and("supplier", "in", supSet);
		// Only rows already opened or invalid are loaded; rows whose second status is terminated
		// or invalid are left out.
		purFilter.and("entrystatus", "in", entryStatusArry);
		purFilter.and("entrystatus2", "!=", ProjectStatusEnums.TERMINATED.getValue());
		purFilter.and("entrystatus2", "!=", ProjectStatusEnums.INVALID.getValue());
		// Full objects are loaded here, unlike the earlier query, because these rows are modified
		// and saved.
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7",
				"suppliertype,supplier,package,entrystatus,firstrank,rank,sysresult,result,orderratio",
				purFilter.toArray());
		
		if(purlistObjs == null || purlistObjs.length == 0)
			return;
		boolean haveChange = false;
		for(DynamicObject purlistObj : purlistObjs) {
			String key = PdsCommonUtils.getSup_Pkg_Key(purlistObj, isByPackage);
			if(discardSupSet.contains(key)) {
				purlistObj.set("entrystatus", ProjectStatusEnums.INVALID.getValue());
				purlistObj.set("firstrank", 0);
				purlistObj.set("rank", 0);
				purlistObj.set("sysresult", ResultStatusEnums.LOSE.getValue());
				purlistObj.set("result", ResultStatusEnums.LOSE.getValue());
				purlistObj.set("orderratio", BigDecimal.ZERO);
				haveChange = true;
			}else {
				// 如果原分录状态为无效，恢复为已开标状态
				String entryStatus = purlistObj.getString("entrystatus");
				// For example, a row invalidated earlier whose supplier is no longer discarded
				// goes back to opened, while its ranks and results stay as they are.
				if (ProjectStatusEnums.INVALID.getValue().equals(entryStatus)) {
					purlistObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
					haveChange = true;
				}
			}
		}
		// The rows are saved only if something changed, but the handled flag is set either way.
		if(haveChange)
			SaveServiceHelper.save(purlistObjs);
		
		context.getGlobalContext().setHandleDiscardSup(Boolean.TRUE);
		return;
	}
}
