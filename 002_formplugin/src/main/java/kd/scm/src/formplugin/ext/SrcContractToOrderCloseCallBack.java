/*
 * Close callback for pushing to an XK purchase order. It sends the dialog result, the bill key and
 * the cached selected entry ids to the ISC flow KD_SRM_SRC_CONTRACT_TO_ORDER(XK), reports the
 * outcome and refreshes. Its dealResult differs from the EAS variants. It reads each entry row's
 * result straight from resResultMap, with no bill-id level and no top-level error check, and its
 * error lines carry no row number.
 */
package kd.scm.src.formplugin.ext;

import java.io.IOException;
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
public class SrcContractToOrderCloseCallBack implements IExtendPlugin {

	private static final Log log = LogFactory.getLog(SrcContractToOrderCloseCallBack.class);

	@Override
	public void callBack(AbstractBillPlugIn parment, ClosedCallBackEvent evet) {
		Object returnData = evet.getReturnData();
		// No return data or no plugin means nothing is sent and no refresh is made.
		if(returnData == null || parment == null) {
			return;
		}
		Map<String,Object> result = (Map<String, Object>) returnData;
		if(CollectionUtils.isEmpty(result)) {
			return ;
		}
		//实现业务逻辑
		String selectRows = (String) parment.getPageCache().get("selectRows");

		// Stays null if the cached selectRows JSON cannot be parsed; the flow then receives null
		// as its third argument.
		List<Long> arrayList = null;
		try {
			arrayList = JacksonJsonUtil.fromJSON(selectRows, ArrayList.class);
		} catch (IOException e) {
			log.error( "selectRows JacksonJsonUtil format exception"+ e.getMessage());
		}


		Object pkValue = parment.getView().getModel().getDataEntity().getPkValue();
		List<Object> values = new ArrayList<Object>();
		values.add(pkValue);
		// Positional flow input: the dialog result, a list holding the bill key, then the selected
		// entry ids.
		List<Object> input = new ArrayList<Object>();
		input.add(result);
		input.add(values);
		input.add(arrayList);
		try {
			Map<String,Object> resultMap =  (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute",
					new Object[] {"KD_SRM_SRC_CONTRACT_TO_ORDER(XK)",input});

			this.dealResult(resultMap, parment);
		} catch (Exception e) {
			// Exceptions from the call or from dealResult are shown as notifications, and the
			// refresh still follows.
			parment.getView().showErrorNotification(e.getMessage());
		}
		parment.getView().invokeOperation("refresh");
	}

	protected void dealResult(Map<String,Object> resultMap,AbstractBillPlugIn parment) {
		StringBuilder stringBuilder = new StringBuilder();

		if(parment == null) {
			return ;
		}
		
		// A null resultMap leaves the builder empty, which leads to the success notice.
		if(resultMap != null) {
			LinkedHashMap<String,Object> outputMap = (LinkedHashMap<String, Object>) resultMap.get("output");
			// A missing output or resResultMap layer returns with no notification at all.
			if(outputMap == null) {
				return;
			}
			LinkedHashMap<String,Object> resResultMap = (LinkedHashMap<String, Object>) outputMap.get("resResultMap");
			if(resResultMap == null) {
				return ;
			}

			DynamicObjectCollection rows = parment.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : rows) {
				// Results are keyed directly by entry id in resResultMap; rows without a result
				// are treated as succeeded.
				LinkedHashMap<String, String> infos = (LinkedHashMap<String, String>) resResultMap.get(entry.getString("id"));
				if(infos != null) {
					String error = infos.get("error");
					if(StringUtils.isNotBlank(error)) {
						// Only the error text is appended, so lines from several rows are not
						// tagged with a seq.
						stringBuilder.append(error).append("\r\n");
					}
				}
			}
		}
		String errorMess = stringBuilder.toString();
		// Any collected error shows all lines together; otherwise the XK order success text is
		// shown.
		if(StringUtils.isNotBlank(errorMess)) {
			parment.getView().showErrorNotification(errorMess);
		}else {
			parment.getView().showSuccessNotification(ResManager.loadKDString("下推星空采购订单成功","SrcContractToOrderCloseCallBack_0","scm-src-formplugin",new Object[0]));
		}
	}
}
