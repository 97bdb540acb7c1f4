/*
 * Marks a negotiation bill as opened for quote bidding, updates the status of its detail rows, and
 * saves the bill and the component objects held in the context. process first flags and saves the
 * bill header, then walks the context's detail rows and finally saves every object in the
 * context's component map. The detail rows are not saved directly here; only the bill and the
 * component map objects are saved.
 */
package kd.scm.src.common.negopen.openhandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;

public class SrcNegBillStatusHandler implements ISrcNegOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcNegOpenContext context) {
		updateNegOpenStatus(context);
		updateNegEntryStatus(context);
	}

	/**
	 * @Description 更新寻源单开启状态
	 * @param context
	 *            开启报价回写上下文
	 * @Return void
	 **/
	protected void updateNegOpenStatus(SrcNegOpenContext context) {
		context.getNegBillObj().set("isquotebidopen", true);
		PdsCommonUtils.saveDynamicObjects(new DynamicObject[] { context.getNegBillObj() });
	}

	/**
	 * @Description 更新寻源明细状态
	 * @param context
	 *            开启报价回写上下文
	 * @Return void
	 **/
	protected void updateNegEntryStatus(SrcNegOpenContext context) {
		for (DynamicObject row : context.getNegEntryRows()) {
			// Offline negotiations update every row, while online ones only touch rows already in
			// QUOTED status; rows in any other status are left as they are.
			if (context.isOffline() || row.getString("entrystatus").equals(ProjectStatusEnums.QUOTED.getValue())) {
				// Offline rows go straight to OPENED and get the current time as their quote date.
				if (context.isOffline()) {
					row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
					row.set("quotedate", TimeServiceHelper.now());
				} else {
					// An online quoted row that is not discarded stays QUOTED with a fresh quote
					// date, while a discarded row moves to DISCARDED and keeps its old quote date.
					if (!row.getBoolean("isdiscarded")) {
						row.set("entrystatus", ProjectStatusEnums.QUOTED.getValue());
						row.set("quotedate", TimeServiceHelper.now());
					} else {
						row.set("entrystatus", ProjectStatusEnums.DISCARDED.getValue());
					}
				}
			}
		}
		// The list is sized to the map, so it does not grow while every component object is copied
		// into it for one batch save.
		List<DynamicObject> compObjList = new ArrayList<DynamicObject>(context.getCompKey_compObjMap().size());
		for (Map.Entry<String, DynamicObject> entry : context.getCompKey_compObjMap().entrySet()) {
			compObjList.add(entry.getValue());
		}
		PdsCommonUtils.saveDynamicObjects(compObjList);
	}

}
