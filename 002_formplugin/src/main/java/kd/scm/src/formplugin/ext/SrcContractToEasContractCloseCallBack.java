/*
 * Close callback that forwards a dialog's return data, together with the bill's primary key and
 * the cached selected entry ids, to the ISC flow KD_SRM_SRC_CONTRACT_TO_CONTRACT(EAS) through
 * DispatchServiceHelper. It then reports the result and refreshes the view. dealResult walks
 * output, then resResultMap, then the entry keyed by the bill id, and shows success only when that
 * entry's code is 200.
 */
package kd.scm.src.formplugin.ext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * 回调后自动调用本方法，调要在扩展下推插件制定的状态机
 * */
public class SrcContractToEasContractCloseCallBack implements IExtendPlugin{
	
	private static final Log log = LogFactory.getLog(SrcContractToEasContractCloseCallBack.class);

	/* (non-Javadoc)
	 * @see kd.scm.pds.common.extplugin.IExtendPlugin#callBack(kd.bos.bill.AbstractBillPlugIn, kd.bos.form.events.ClosedCallBackEvent)
	 */
	@Override
	public void callBack(AbstractBillPlugIn plugIn, ClosedCallBackEvent evet) {
		Object returnData = evet.getReturnData();
		// With no return data or no plugin, nothing is sent and the view is not refreshed.
		if(returnData == null || plugIn == null) {
			return ;
		}
		Map<String,Object> result = (Map<String, Object>) returnData;
		if(CollectionUtils.isEmpty(result)) {
			return ;
		}
		// selectRows holds the JSON array of entry ids cached by the validator; if parsing fails,
		// arrayList stays null and is sent as null.
		String selectRows = (String) plugIn.getPageCache().get("selectRows");

		List<Long> arrayList = null;
		try {
			arrayList = JacksonJsonUtil.fromJSON(selectRows, ArrayList.class);
		} catch (IOException e) {
			log.error("selectRows JacksonJsonUtil format exception" + e.getMessage());
		}

		Object pkValue = plugIn.getView().getModel().getDataEntity().getPkValue();
		List<Object> values = new ArrayList<Object>();
		values.add(pkValue);
		// The flow takes a positional list: the dialog result, a one-element list with the bill
		// key, then the selected entry ids.
		List<Object> input = new ArrayList<Object>();
		input.add(result);
		input.add(values);
		input.add(arrayList);
		try {
			Map<String,Object> resultMap =  (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute",
					new Object[] {"KD_SRM_SRC_CONTRACT_TO_CONTRACT(EAS)",input});

			this.dealResult(resultMap, plugIn);
		} catch (Exception e) {
			// Any exception from the service call or from dealResult becomes an error
			// notification, and the refresh below still runs.
			plugIn.getView().showErrorNotification(e.getMessage());
		}
		plugIn.getView().invokeOperation("refresh");
	}

	protected void dealResult(Map<String,Object> resultMap,AbstractBillPlugIn parment) {
		
		if(parment == null ||  resultMap == null) {
			return ;
		}
		
		// A missing output or resResultMap layer ends processing with no notification.
		LinkedHashMap<String,Object> outputMap = (LinkedHashMap<String, Object>) resultMap.get("output");
		if(outputMap == null) {
			return;
		}
		LinkedHashMap<String,Object> resResultMap = (LinkedHashMap<String, Object>) outputMap.get("resResultMap");
		if(resResultMap == null) {
			return ;
		}

		// Any non-null error value gives only the generic failure text; its content is not shown.
		if(resResultMap.get("error") != null) {

			parment.getView().showErrorNotification(ResManager.loadKDString("下推eas采购合同失败，详细信息请登录eas系统查看日志","SrcContractToEasContractCloseCallBack_1","scm-src-formplugin",new Object[0]));
			return ;
		}

		String billId = parment.getView().getModel().getDataEntity(true).getString("id");
		// The bill's result is keyed by its id as a string; any code other than 200, for example
		// 500, shows that entry's message instead of success.
		LinkedHashMap<String, Object> reInfoMap = (LinkedHashMap<String, Object>) resResultMap.get(billId);
		if((Integer)reInfoMap.get("code") != 200) {
			parment.getView().showErrorNotification((String)reInfoMap.get("message"));
			return ;
		}
		parment.getView().showSuccessNotification(ResManager.loadKDString("下推eas采购合同成功","SrcContractToEasContractCloseCallBack_0","scm-src-formplugin",new Object[0]));
	}
}
