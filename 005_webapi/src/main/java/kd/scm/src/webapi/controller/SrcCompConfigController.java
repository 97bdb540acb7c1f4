/*
 * Serves an open API GET that loads one bill by id and entity key, finds the component
 * configuration that applies to the given component on that bill, and copies it into
 * SrcCompConfigModel and SrcCompConfigEntryModel. The copy takes the configuration's id and number
 * plus each field entry's visible, editable and required flags. A bill that cannot be loaded
 * yields a failed result with code "400". A missing configuration still yields success, with an
 * empty model whose id, number and entry list stay null.
 */
package kd.scm.src.webapi.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.src.webapi.model.SrcCompConfigEntryModel;
import kd.scm.src.webapi.model.SrcCompConfigModel;

/**
 * @description: 页面配置
 */
@ApiController(value = "src", desc = "页面配置")
@ApiMapping("src_compconfig")
public class SrcCompConfigController implements Serializable {

	private static final long serialVersionUID = 2886983413304359313L;
	
	@ApiGetMapping("getCompConfig")
	public CustomApiResult<SrcCompConfigModel> getCompConfig(@ApiParam(value = "单据id", required = true) Long billId,
			@ApiParam(value = "单据标识", required = true) String entityKey,
			@ApiParam(value = "组件标识", required = true) String compKey) {
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, entityKey);
		if (Objects.isNull(billObj)) {
			// The message is loaded as a localized resource under key "SrcCompConfigController_0",
			// so its text can differ by language.
			return CustomApiResult.fail("400", ResManager.loadKDString("取不到单据信息,请确认参数是否正确", "SrcCompConfigController_0", "scm-src-webapi", new Object[0]));
		}
		// 获取组件配置
		SrcCompConfigModel configModel = new SrcCompConfigModel();
		// The group keys, and the function built from the special fields and special bills, all
		// come from PdsCompConfigUtil; how they pick one configuration for the bill and component
		// is decided there.
		DynamicObject compConfig = PdsCompConfigUtil.getCompConfig(billObj, compKey, PdsCompConfigUtil.getGroupKeys(),
				PdsCompConfigUtil.getFunction(PdsCompConfigUtil.getSpecialFields(), PdsCompConfigUtil.getSpecialBills()));
		if (Objects.nonNull(compConfig)) {
			configModel.setComconfigId(compConfig.getLong("id"));
			configModel.setNumber(compConfig.getString("number"));
			List<SrcCompConfigEntryModel> entryList = new ArrayList<SrcCompConfigEntryModel>();
			DynamicObjectCollection cols = compConfig.getDynamicObjectCollection("entryentity");
			// Each row of "entryentity" becomes one entry model in the same order, so an empty
			// entry collection gives an empty list rather than null.
			for (DynamicObject col : cols) {
				SrcCompConfigEntryModel entry = new SrcCompConfigEntryModel();
				entry.setFieldKey(col.getString("fieldid"));
				entry.setVisiable(col.getBoolean("isvisible"));
				entry.setEditable(col.getBoolean("iseditable"));
				entry.setMustInput(col.getBoolean("ismustinput"));
				entryList.add(entry);
			}
			configModel.setConfigEntry(entryList);
		}
		return CustomApiResult.success(configModel);
	}

}
