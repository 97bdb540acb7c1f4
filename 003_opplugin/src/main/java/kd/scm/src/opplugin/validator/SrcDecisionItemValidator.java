/*
 * Checks how a sourcing bill is split into sourcing scenes and whether items and scenes are linked
 * both ways. validate first requires srctype2 when the bill is not multi-scene. Only if sceneitem
 * is set does it query the bill's src_demandf7two items and src_demandscene rows. It then checks
 * that each of them has at least one src_decisionitem record pointing to it. The item and scene
 * failures are gathered into one message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 决标结果-标的信息下的寻源场景校验器
 * 
 */
public class SrcDecisionItemValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<String>(8);
		propertys.add("ismultiscene");
		propertys.add("srctype2");
		propertys.add("sceneitem");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {
	    DynamicObject billObj = validatorData.getBillObj();
	    // Only bills that are not split into several scenes need srctype2; this failure returns
	    // before any item checks.
	    if (billObj.getBoolean("ismultiscene") == false && null == billObj.get("srctype2")){
	        validatorData.setMessage(ResManager.loadKDString("本项目未拆分多个寻源场景，寻源流程 不允许为空。", 
	                 "SrcDecisionItemValidator_3", "scm-src-opplugin", new Object[] {}));
	        validatorData.setSucced(false);
	        return;
	    }
		// With sceneitem off, the item and scene links are not checked at all.
		if (!billObj.getBoolean("sceneitem")) {
			validatorData.setSucced(true);
			return;
		}

		// 标的信息不为空
		long sourceId = SrmCommonUtil.getPkValue(billObj);
        DynamicObjectCollection itemObjs = QueryServiceHelper.query("src_demandf7two", "id,materialname",
                new QFilter[] { new QFilter("source", "=", sourceId) });
		if (itemObjs == null || itemObjs.size() == 0) {
			validatorData.setMessage(ResManager.loadKDString("标的信息 不能为空。", 
					 "SrcDecisionItemValidator_0", "scm-src-opplugin", new Object[] {}));
			validatorData.setSucced(false);
			return;
		}

		// 标的未关联寻源场景
		StringBuilder itemMsg = new StringBuilder(ResManager.loadKDString("这些标的未关联到寻源场景，请处理：",
				"SrcDecisionItemValidator_1", "scm-src-opplugin", new Object[] {}));
		boolean itemSucced = true;
		// One exists query runs per item, matched on fbasedataid, and each unlinked item name is
		// appended followed by ';'.
		for (DynamicObject itemObj : itemObjs) {
			if (!QueryServiceHelper.exists("src_decisionitem",
					new QFilter[] { new QFilter("fbasedataid", "=", itemObj.getLong("id")) })) {
				itemMsg = itemMsg.append(itemObj.getString("materialname")).append(';');
				itemSucced = false;
			}
		}

		// 寻源场景未关联标的
		StringBuilder sceneMsg = new StringBuilder(ResManager.loadKDString("这些寻源场景未关联标的，请处理：",
				"SrcDecisionItemValidator_2", "scm-src-opplugin", new Object[] {}));
		boolean sceneSucced = true;
        DynamicObjectCollection sceneObjs = QueryServiceHelper.query("src_demandscene", "id,name",
                new QFilter[] { new QFilter("fid", "=", sourceId) });
		for (DynamicObject sceneObj : sceneObjs) {
			// Scenes with a blank name are skipped, so they can never fail the check.
			if (StringUtils.isBlank(sceneObj.getString("name"))) {
				continue;
			}
			// Scenes are matched to decision items through entryid rather than fbasedataid.
			if (!QueryServiceHelper.exists("src_decisionitem",
					new QFilter[] { new QFilter("entryid", "=", sceneObj.getLong("id")) })) {
				sceneMsg = sceneMsg.append(sceneObj.getString("name")).append(';');
				sceneSucced = false;
			}
		}

		// The item part comes first and then the scene part, each keeping its own heading, for
		// example "…：Steel;Cable;…：SceneA;".
		StringBuilder sb = new StringBuilder();
		if (!itemSucced) {
			sb = sb.append(itemMsg);
		}
		if (!sceneSucced) {
			sb = sb.append(sceneMsg);
		}
		if (itemSucced && sceneSucced) {
			validatorData.setSucced(true);
		} else {
			validatorData.setMessage(sb.toString());
			validatorData.setSucced(false);
		}
	}
}
