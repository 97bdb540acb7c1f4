/*
 * Handles property changes on the score-assist tool page. A change to "scoretype" reruns the
 * "ISrcScoreInitSupData" extension through SrcScoreBySupUtil. For other fields, a name made of
 * SrcScoreBySupUtil.PREFIXTEXT, "_" and a supplier id listed in the page's "supplier" parameter is
 * treated as a score cell. Each new value in such a cell is checked for being numeric. Every other
 * property is ignored.
 */
package kd.scm.src.common.extplugin.srcoreassist;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcScoreBySupUtil;

public class SrcScoreBySupPropChangePlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		this.propertyChange(context);
	}

	/**
	 * 辅助评分工具页，属性变更事件 1.切换评分方式时，重新初始化供应商数据 2.录入供应商分值时，校验是否为数字
	 * 
	 * @param context - ExtPluginContext
	 */
	public void propertyChange(ExtPluginContext context) {

		PropertyChangedArgs propertyChangeArs = context.getPropertyChangeArgs();
		if (null == propertyChangeArs) {
			return;
		}

		String propertyName = propertyChangeArs.getProperty().getName();

		if ("scoretype".equals(propertyName)) {
			SrcScoreBySupUtil.excuteExtPlugin(context, "ISrcScoreInitSupData");
		}
		else {
			// Only names that split into exactly two parts qualify; for example, PREFIXTEXT +
			// "_1001" gives the prefix and "1001", and "1001" is then looked up in the supplier
			// map.
			String[] keys = propertyName.split("_");
			if (keys.length == 2) {

				Map<String, String> supMap = this.getSupMap(context);
				if (null != supMap.get(keys[1]) && SrcScoreBySupUtil.PREFIXTEXT.equals(keys[0])) {
					ChangeData[] changeData = propertyChangeArs.getChangeSet();
					for (ChangeData data : changeData) {
						if (!SrcScoreHelper.isNumberValue(String.valueOf(data.getNewValue()))) {
							// Restores the old value in the changed row and warns the user.
							// setVerifyOk(true) is set only for numeric values, so a rejected
							// value leaves the flag as it was.
							context.getView().getModel().setValue(propertyName, data.getOldValue(), data.getRowIndex());
							// 输入的值不合法，请录入数字
							String msg = ResManager.loadKDString("输入的值不合法，请录入数字",
									"SrcScoreBySupPropChangePlugin_0", "scm-src-common");
							context.getView().showTipNotification(msg);
						}
						else {
							context.setVerifyOk(true);
						}
					}
				}
			}
		}
	}

	/**
	 * 初始化供应商
	 * 
	 * @param context 扩展信息
	 * @return 供应商映射
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getSupMap(ExtPluginContext context) {
		Map<String, String> supMap = new HashMap<>(8);
		IFormView view = context.getView();
		// A missing parameter, or one that is not a Map, yields an empty map, so no score field
		// passes the supplier check.
		Object supObject = view.getFormShowParameter().getCustomParam("supplier");
		if (supObject instanceof Map) {
			supMap = (Map<String, String>) supObject;
		}
		return supMap;
	}
}
