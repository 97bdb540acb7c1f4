/*
 * Extension check run before pushing bid result entry rows to a contract. It walks the entry rows,
 * or only the selected ones when any are selected. Each row must be a formal supplier,
 * potential-supplier rows are collected into one message, and all rows must share one reqsource.
 * When it passes, the common source and the selected entry ids are put in the page cache under
 * "source" and "selectRows", the key the close-callback classes read. The return value is "XK"
 * when ApiConfigUtil.hasXKScmConfig is true and "EAS" otherwise, and an empty string after a
 * blocking error.
 */
package kd.scm.src.formplugin.ext;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcContractToContractValidator implements IExtendPlugin{

	public String validate(IFormView view, BeforeDoOperationEventArgs args) {
		StringBuilder sb = new StringBuilder();
		if(view != null) {
			EntryGrid grid = (EntryGrid)view.getControl("entryentity");
			int[] selectRows = grid.getSelectRows();
			// Maps each grid row index to its position in the selection, so the ids keep selection
			// order; selecting rows 4 then 1 gives 4→0 and 1→1, and row 4's id lands in slot 0.
			Map<Integer, Integer> selectMap = new HashMap<Integer, Integer>(selectRows.length);
			DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			for (int i=0;i<selectRows.length;i++) {
				selectMap.put(selectRows[i], i);
			}
			long[] selectEntryId = new long[selectRows.length];
		
			boolean flag = true;
			//申请单据来源
			String source = "";
			//是否选中行
			boolean isSelect = false ;
			if(selectRows != null && selectRows.length > 0) {
				isSelect = true ;
			}
			// With no selection every row is checked, but selectEntryId stays a zero-length array.
			for(int i=0;i<entryentity.size();i++) {
				DynamicObject info = entryentity.get(i);
				if(isSelect) {
					if(!selectMap.containsKey(i)) {
						continue ;
					}
				}
				if(isSelect) {
					long entryId = info.getLong("id");
					selectEntryId[selectMap.get(i)] = entryId;
				}
				// The first row without a formal supplier stops the loop; flag stays false and
				// leads to the message and empty return below.
				flag = SupplierUtil.isBdSupplier(info);
				if(!flag) {
					break ;
				}
				// Potential suppliers do not stop the loop, so every such seq is reported in one
				// notification.
				if(SupplierUtil.isQZGYS(info.getLong("supplier_id"))){
					sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行供应商为潜在供应商","SrcContractToContractValidator_4","scm-src-formplugin",new Object[0]),info.getInt("seq"))).append("\r\n");
				}
				//校验单据来源
				String reqsource = info.getString("reqsource");
				// A differing reqsource makes validateReqSource cancel args, which ends the check
				// at once with the mixed-source message.
				source = this.validateReqSource(args, source, reqsource);
				if(args.isCancel()) {
					view.showErrorNotification(ResManager.loadKDString("多种数据来源的申请单无法下推合同","SrcContractToContractValidator_1","scm-src-formplugin",new Object[0]));
					return "";
				}
			}

			// Potential-supplier lines cancel the operation but do not return, so the cache is
			// still written and XK or EAS returned.
			if(!StringUtils.isBlank(sb.toString())){
				args.setCancel(true);
				view.showErrorNotification(sb.toString());
			}
			if(!flag) {
				view.showErrorNotification(ResManager.loadKDString("先维护正式供应商数据后再关联生成合同","SrcContractToContractValidator_2","scm-src-formplugin",new Object[0]));
				return "";
			}
			view.getPageCache().put("source", source);
			view.getPageCache().put("selectRows", JacksonJsonUtil.toJSON(selectEntryId)) ;
		}

		if(ApiConfigUtil.hasXKScmConfig()){
			return "XK";
		}else{
			return "EAS";
		}
	}
	
	/**
	 * The first non-blank value becomes the source and later rows must equal it; "A","A" keeps
	 * "A", while "A","B" cancels and still returns "A". A blank first row leaves source blank, so
	 * the next row's value is adopted.
	 */
	protected String validateReqSource(BeforeDoOperationEventArgs args,String source,String reqSource) {
		if(StringUtils.isBlank(source)) {
			return reqSource;
		}
		if(source.equals(reqSource)) {
			return source;
		}else {
			args.setCancel(true);
		}
		return source;
	}
	
	/**
	 * 校验基本数量
	 * 定标基本数量比合同基本数量大
	 * 时控制数量勾选
	 */
	protected void validateQty(IFormView view,DynamicObject info,StringBuilder sb) {
		// Appends a row message when quantity is controlled and cfmbaseqty minus contractbaseqty
		// is not positive; 10 and 10 give 0 and add the message, 10 and 8 give 2 and add none.
		if(info != null && view != null) {
			BigDecimal qty = info.getBigDecimal("cfmbaseqty");
			BigDecimal orderqty = info.getBigDecimal("contractbaseqty");
			boolean iscontrolqty = info.getBoolean("iscontrolqty");
			BigDecimal subtract = qty.subtract(orderqty);
			if(iscontrolqty && subtract.compareTo(BigDecimal.ZERO)<=0) {
				sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行,定标基本数量不符合下推规则，请确确保下推后关联合同基本数量不大于定标基本数量","SrcContractToContractValidator_3","scm-src-formplugin",new Object[0]),info.getInt("seq"))).append("\r\n");
			}
		}
	}

}
