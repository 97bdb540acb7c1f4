/*
 * Rebuilds the options of the "managetype" combo from the bill's sourcing type and source type. It
 * starts from three options keyed "1", "2" and "3" and then removes some of them. Option "3" is
 * removed when tendertype is "2" or SrcProjectUtil.isQuickPur holds. Both "2" and "3" are removed
 * when the source type number equals CONFIRM_PRICE. Without a srctype the combo is left untouched.
 */
package kd.scm.src.common.extplugin.project;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboEdit;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 根据寻源类型，判断寻源项目管理类型是否显示【按标的】或【按标段】
 *
 */
public class SrProjectManagetypeHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		resetManagetype(context);
	}

	/**
	 * 重置下拉选项
	 * @param context
	 */
	public void resetManagetype(ExtPluginContext context) {
		DynamicObject srctype = context.getBillObj().getDynamicObject("srctype");
		if (Objects.isNull(srctype)) {
			return;
		}
		String tendertype = srctype.getString("tendertype");
		Map<String, String> comboItemMap = new HashMap<>(2);
		comboItemMap.put("1", ResManager.loadKDString("按项目", "SrProjectManagetypeHandler_0", "scm-src-common"));
		comboItemMap.put("2", ResManager.loadKDString("按标段", "SrProjectManagetypeHandler_1", "scm-src-common"));
		comboItemMap.put("3", ResManager.loadKDString("按标的", "SrProjectManagetypeHandler_2", "scm-src-common"));
		// 标段下不支持按标的分类
		if ("2".equals(tendertype) || SrcProjectUtil.isQuickPur(context.getBillObj())) {
			comboItemMap.remove("3");
		}
		// This check runs after the tender-type check and can remove "2" as well, so for a
		// confirm-price source type only "1" remains, whatever the tendertype.
		String sourceTypeNumber = context.getBillObj().getString("sourcetype.number");
		if (Objects.equals(sourceTypeNumber, SourceTypeEnums.CONFIRM_PRICE.getValue())) {
			comboItemMap.remove("2");
			comboItemMap.remove("3");
		}
		ComboEdit manageComboEdit = (ComboEdit) context.getView().getControl("managetype");
		// The item list is replaced as a whole, so any key removed above is absent from the
		// dropdown.
		manageComboEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));
	}
}
