/*
 * Creates sourcing project bills and their purchase lists from source bills. createProject groups
 * each source bill's items, either one group per open scene containing them or a single group for
 * the whole bill. For each group it saves a project through createProjectObj and a list with one
 * row per item through createPurlist. getPurListTpl4Scene builds the scene-to-template map that
 * createPurlist reads from the context's sceneEntitykeys, so that map must be placed in the
 * context beforehand for the templates to apply.
 */
package kd.scm.src.common.srcbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 下推生成寻源项目：按场景方案（或整张源单）生成寻源立项单及其采购清单
 */
public class SrcBotpUtils {

	public static SrcBotpContext getContextInstance() {
		return new SrcBotpContext();
	}

	/**
	 * 源单标的所在场景方案的采购清单模板（场景方案 purlisttpl.number），无模板的场景方案不在结果中
	 *
	 * @param sourceObjs 源单
	 * @return 场景方案id → 采购清单模板
	 */
	public static Map<String, String> getPurListTpl4Scene(List<DynamicObject> sourceObjs) {
		Map<String, String> tplMap = new HashMap<>(8);
		for (DynamicObject sourceObj : sourceObjs) {
			// Items are read from src_demandf7two here, whatever the context's purlist source
			// entity is.
			for (DynamicObject sceneObj : getScenes(getItemIds(sourceObj.getPkValue(), "src_demandf7two"))) {
				String tpl = sceneObj.getString("purlisttpl.number");
				// Scenes without a template are left out, so createPurlist falls back to the
				// default key for them.
				if (tpl != null) {
					tplMap.put(String.valueOf(sceneObj.getPkValue()), tpl);
				}
			}
		}
		return tplMap;
	}

	/**
	 * 为每张源单生成寻源立项单：按场景方案时每个未立项（scenestatus 不为 B）的场景方案一张，否则一张；
	 * 项目的采购清单（purlistTargetBill，billid 为项目）由标的（purlistSourceBill）逐行生成，结果放入 resultMap
	 *
	 * @param context 上下文
	 */
	public static void createProject(SrcBotpContext context) {
		List<String> billNos = new ArrayList<>();
		Map<String, String> sceneIds = new LinkedHashMap<>();
		for (DynamicObject sourceObj : context.getSourceObjs()) {
			Set<Long> itemIds = getItemIds(sourceObj.getPkValue(), context.getPurlistSourceBill());
			// Insertion order is kept, so bill numbers appear in the message in the order the
			// projects were created.
			Map<DynamicObject, Set<Long>> groups = new LinkedHashMap<>();
			if (context.isBySceneItem()) {
				for (DynamicObject sceneObj : getScenes(itemIds)) {
					// Scenes in status B are skipped. Each kept scene's group is narrowed to those
					// of its decision items that belong to this source bill: a scene with items 1,
					// 2 and 3 and a source owning 2, 3 and 4 gives {2, 3}.
					if (!"B".equals(sceneObj.getString("scenestatus"))) {
						groups.put(sceneObj, sceneObj.getDynamicObjectCollection("decisionitem").stream()
								.map(row -> row.getLong("fbasedataid.id")).filter(itemIds::contains).collect(Collectors.toSet()));
					}
				}
			} else if (!itemIds.isEmpty()) {
				// A null key stands for the whole bill. A bill with no items gets no project.
				groups.put(null, itemIds);
			}
			for (Map.Entry<DynamicObject, Set<Long>> group : groups.entrySet()) {
				DynamicObject projectObj = createProjectObj(context, sourceObj, group.getKey());
				createPurlist(context, projectObj, group.getKey(), group.getValue());
				billNos.add(projectObj.getString("billno"));
				// Only scene groups are recorded in sceneIds.
				if (group.getKey() != null) {
					sceneIds.put(String.valueOf(group.getKey().getPkValue()), projectObj.getString("billno"));
				}
			}
		}
		Map<String, String> resultMap = context.getResultMap();
		// Success means at least one project was created across all source bills.
		resultMap.put("succed", String.valueOf(!billNos.isEmpty()));
		resultMap.put("title", ResManager.loadKDString("下推寻源立项单", "SrcBotpUtils_0", "scm-src-common"));
		resultMap.put("message", billNos.isEmpty()
				? ResManager.loadKDString("没有可立项的标的。", "SrcBotpUtils_1", "scm-src-common")
				: String.format(ResManager.loadKDString("已生成寻源立项单：%1$s", "SrcBotpUtils_2", "scm-src-common"), String.join(",", billNos)));
		resultMap.put("sceneIds", SerializationUtils.toJsonString(sceneIds));
	}

	private static DynamicObject createProjectObj(SrcBotpContext context, DynamicObject sourceObj, DynamicObject sceneObj) {
		DynamicObject projectObj = BusinessDataServiceHelper.newDynamicObject(context.getTargetBill());
		// The bill number comes from the coding rule before the first save.
		projectObj.set("billno", CodeRuleServiceHelper.getNumber(context.getTargetBill(), projectObj, null));
		projectObj.set("billstatus", "A");
		projectObj.set("bidname", sourceObj.getString("title"));
		projectObj.set("org", sourceObj.get("purorg"));
		projectObj.set("currency", sourceObj.get("currency"));
		projectObj.set("source", sourceObj);
		projectObj.set("scene", sceneObj);
		if (context.getSourceType() != null) {
			projectObj.set("sourcetype", BusinessDataServiceHelper.loadSingle("pds_sourcetype", "id",
					new QFilter("number", "=", context.getSourceType()).toArray()));
		}
		projectObj.set("creator", RequestContext.get().getCurrUserId());
		// Saved here, before createPurlist reads the project's id as the list's billid.
		PdsCommonUtils.saveDynamicObjects(projectObj);
		return projectObj;
	}

	private static void createPurlist(SrcBotpContext context, DynamicObject projectObj, DynamicObject sceneObj, Set<Long> itemIds) {
		// The scene's template is used when there is one; otherwise the first entry of entitykeys
		// is used.
		String entityKey = sceneObj == null ? null : context.getSceneEntitykeys().get(String.valueOf(sceneObj.getPkValue()));
		DynamicObject purlistObj = BusinessDataServiceHelper.newDynamicObject(context.getPurlistTargetBill());
		purlistObj.set("billid", projectObj.getPkValue());
		purlistObj.set("pentitykey", context.getPentitykey());
		purlistObj.set("entitykey", entityKey == null ? context.getEntitykeys().get(0) : entityKey);
		// The header is saved before the rows, which store its id as their billid.
		PdsCommonUtils.saveDynamicObjects(purlistObj);
		List<DynamicObject> rows = new ArrayList<>();
		int seq = 1;
		for (DynamicObject itemObj : BusinessDataServiceHelper.load(context.getPurlistSourceBill(), "id,material1,category2,unit2,materialname,qty",
				new QFilter("id", "in", itemIds).toArray())) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("src_purlistf7");
			row.set("billid", purlistObj.getPkValue());
			row.set("project", projectObj);
			// Rows are numbered from 1 in the order the items load.
			row.set("seq", seq++);
			row.set("material", itemObj.get("material1"));
			row.set("category", itemObj.get("category2"));
			row.set("unit", itemObj.get("unit2"));
			row.set("materialnane", itemObj.getString("materialname"));
			row.set("qty", itemObj.get("qty"));
			row.set("entrystatus", context.getEntryStatus());
			// srcentryid links each row back to its source item.
			row.set("srcentryid", itemObj.getPkValue());
			rows.add(row);
		}
		PdsCommonUtils.saveDynamicObjects(rows);
	}

	/** 源单的标的 id */
	private static Set<Long> getItemIds(Object sourceId, String itemEntity) {
		// Primary keys are cast to Long, so the item entity must use long ids.
		return Arrays.stream(BusinessDataServiceHelper.load(itemEntity, "id", new QFilter("source", "=", sourceId).toArray()))
				.map(obj -> (Long) obj.getPkValue()).collect(Collectors.toSet());
	}

	/** 含这些标的的场景方案 */
	private static DynamicObject[] getScenes(Set<Long> itemIds) {
		return BusinessDataServiceHelper.load("src_demandscene", "id,scenestatus,purlisttpl,decisionitem",
				new QFilter("decisionitem.fbasedataid.id", "in", itemIds).toArray());
	}
}
