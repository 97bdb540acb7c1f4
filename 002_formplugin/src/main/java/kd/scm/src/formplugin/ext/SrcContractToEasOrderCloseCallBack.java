/*
 * Close callback with the same flow as the EAS contract callback. It sends the dialog result, the
 * bill key and the cached selected entry ids to the ISC flow KD_SRM_SRC_CONTRACT_TO_ORDER(EAS),
 * reports the outcome and refreshes. Unlike the contract callback, the bill's result here is a map
 * keyed by entry id. Errors are gathered per entry row and prefixed with the row's seq.
 */
package kd.scm.src.formplugin.ext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * 回调后自动调用本方法，调要在扩展下推插件制定的状态机
 * 
 * */
public class SrcContractToEasOrderCloseCallBack implements IExtendPlugin {

	private static final Log log = LogFactory.getLog(SrcContractToEasOrderCloseCallBack.class);
	
	@Override
	public void callBack(AbstractBillPlugIn plugIn, ClosedCallBackEvent evet) {
		Object returnData = evet.getReturnData();
		if(returnData == null || plugIn == null) {
			return;
		}
		Map<String,Object> result = (Map<String, Object>) returnData;
		if(CollectionUtils.isEmpty(result)) {
			return ;
		}
		//实现业务逻辑
		String selectRows = (String) plugIn.getPageCache().get("selectRows");
		// Stays null when the cached JSON cannot be parsed, and is passed to the flow that way.
		List<Long> arrayList = null;
		try {
			arrayList = JacksonJsonUtil.fromJSON(selectRows, ArrayList.class);
		} catch (IOException e) {
			log.error( "selectRows JacksonJsonUtil format exception"+ e.getMessage());
		}

		
		// Only the header key is sent, wrapped in a one-element list, as the flow's second
		// argument.
		Object pkValue = plugIn.getView().getModel().getDataEntity().getPkValue();
		List<Object> values = new ArrayList<Object>();
		values.add(pkValue);
		List<Object> input = new ArrayList<Object>();
		input.add(result);
		input.add(values);
		input.add(arrayList);
		try {
			// This flow name routes the push to an EAS purchase order.
			Map<String,Object> resultMap =  (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute",
					new Object[] {"KD_SRM_SRC_CONTRACT_TO_ORDER(EAS)",input});

			this.dealResult(resultMap, plugIn);
		} catch (Exception e) {
			plugIn.getView().showErrorNotification(e.getMessage());
		}
		// Refresh runs after success, failure or exception alike.
		plugIn.getView().invokeOperation("refresh");
	}
	
	protected void dealResult(Map<String,Object> resultMap,AbstractBillPlugIn parment) {
		StringBuilder stringBuilder = new StringBuilder();

		// A null resultMap skips the block below, leaves the builder empty and so reaches the
		// success notice.
		if(parment == null) {
			return ;
		}
		
		if(resultMap != null) {
			LinkedHashMap<String,Object> outputMap = (LinkedHashMap<String, Object>) resultMap.get("output");
			if(outputMap == null) {
				return;
			}
			LinkedHashMap<String,Object> resResultMap = (LinkedHashMap<String, Object>) outputMap.get("resResultMap");
			if(resResultMap == null) {
				return ;
			}
			
			// A non-null error string stops processing with the generic failure text before any
			// row is read.
			String errorInfo = (String) resResultMap.get("error");
			if(errorInfo != null) {
				parment.getView().showErrorNotification(ResManager.loadKDString("下推eas采购订单失败，详细信息请登录eas系统查看日志","SrcContractToEasOrderCloseCallBack_1","scm-src-formplugin",new Object[0]));
				return ;
			}

			DynamicObjectCollection rows = parment.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			String billId = parment.getView().getModel().getDataEntity(true).getString("id");
			// The bill's entry is looked up by the bill id, then each entry row's result by the
			// row's own id inside it.
			LinkedHashMap<String, Object> reInfoMap = (LinkedHashMap<String, Object>) resResultMap.get(billId);
			for(DynamicObject entry : rows) {
				// Rows with no entry in the result map are skipped and count as no error.
				LinkedHashMap<String, String> infos = (LinkedHashMap<String, String>) reInfoMap.get(entry.getString("id"));
				if(infos != null) {
					String error = infos.get("error");
					if(StringUtils.isNotBlank(error)) {
						// Each failed row adds the localized row-failed text with its seq, then
						// the error text and CRLF; seq 3 with error x yields that text for 3
						// followed by x.
						stringBuilder.append(MessageFormat.format(ResManager.loadKDString("第{0}行下推失败","SrcContractToEasOrderCloseCallBack_2","scm-src-formplugin",new Object[0]),entry.getInt("seq")));
						stringBuilder.append(error).append("\r\n");
					}
				}
			}
		}
		String errorMess = stringBuilder.toString();
		// One or more row errors show all lines together; otherwise the success notice is shown.
		if(StringUtils.isNotBlank(errorMess)) {
			parment.getView().showErrorNotification(errorMess);
		}else {
			parment.getView().showSuccessNotification(ResManager.loadKDString("下推eas采购订单成功","SrcContractToEasOrderCloseCallBack_0","scm-src-formplugin",new Object[0]));
		}
	}
}
