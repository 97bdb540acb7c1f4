/*
 * Collects the "score_entry" rows of the project selected on the score-assist tool page and opens
 * a scoring page with parameters built from them. One pass over the rows builds a supplier id to
 * name map and the detail ids of manual indexes, one per index and package pair. The same pass
 * builds the sets of suppliers per fitted index and per auto-scored index, and fixes a score type.
 * The supplier map is reordered through the SrcScoreInitSupplierOrder extension before it is
 * passed on. Which page opens, "src_evaluatebyexpert" or "src_scorebysupplier", depends on
 * SrcScoreFacade.isEvaluateScore for the current entity.
 */
package kd.scm.src.common.extplugin.srcoreassist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * 按供应商评分：收集评分指标并打开评分页面
 */
public class SrcScoreAssitBySupPlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {

		// 获取当前工具页面
		IFormView view = context.getView();

		// 统计要评分的指标
		DynamicObject scoreAssitObj = view.getModel().getDataEntity(true);
		DynamicObjectCollection scoreEntryCols = scoreAssitObj.getDynamicObjectCollection("score_entry");

		if (scoreEntryCols.size() == 0) {
			// 没有待评分数据，无需评分
			String msg = ResManager.loadKDString("没有待评分数据，无需评分",
					"SrcScoreAssitBySupPlugin_0", "scm-src-common");
			view.showMessage(msg);
			return;
		}

		Map<String, String> supMap = new HashMap<>(2);
		Map<String, Object> fitIndexMap = new HashMap<>(2);
		Map<String, Object> autoScoreIndexMap = new HashMap<>(2);
		Set<Object> detailIdSet = new HashSet<>(scoreEntryCols.size());
		Set<String> indexIdPackageSet = new HashSet<>(scoreEntryCols.size());

		DynamicObject projectObj = SrcScoreBySupUtil.getSelectProjectObj(context.getView().getModel());
		long projectId = projectObj.getLong("id");

		String scoreType = null;

		// 评分明细的项目
		for (DynamicObject scoreEntry : scoreEntryCols) {

			// 过滤项目
			DynamicObject project = scoreEntry.getDynamicObject("project");
			// Rows of other projects are skipped; project is dereferenced without a null check, so
			// each row needs one.
			if (projectId != project.getLong("id")) {
				continue;
			}
			DynamicObject sup = scoreEntry.getDynamicObject("supplier");
			if (null == sup) {
				continue;
			}
			// Keyed by the supplier primary key as a string; a supplier on several rows keeps the
			// last row's name.
			supMap.put(String.valueOf(sup.getPkValue()), scoreEntry.getString("suppliername"));

			boolean isAutoScore = scoreEntry.getBoolean("isautoscore");
			// 指标id
			Long indexId = scoreEntry.getLong("indexid");
			// Without a package the id stays 0, so index 5 with no package gives the key "5-0".
			Object packageId = 0;
			DynamicObject pacObj = scoreEntry.getDynamicObject("package");
			if (null != pacObj) {
				packageId = pacObj.getPkValue();
			}

			StringBuilder indexIdPackageIdsb = new StringBuilder();
			indexIdPackageIdsb.append(indexId).append("-").append(packageId);

			// 自动评分指标不记录
			if (!isAutoScore && indexIdPackageSet.add(indexIdPackageIdsb.toString())) {
				Long detailId = scoreEntry.getLong("detailid");
				detailIdSet.add(detailId);
			}
			boolean isfitted = scoreEntry.getBoolean("index.isfitted");
			if (isfitted) {
				Set<Object> fitSupSet = null;
				// Maps an index id string to the set of supplier keys for fitted indexes; the put
				// after add stores a newly created set.
				Object fitSupObj = fitIndexMap.get(String.valueOf(indexId));
				if (null == fitSupObj) {
					fitSupSet = new HashSet<>(2);
				}
				else {
					fitSupSet = (Set<Object>) fitSupObj;
				}

				fitSupSet.add(sup.getPkValue());
				fitIndexMap.put(String.valueOf(indexId), fitSupSet);

				// scoreType is decided by the first row that passes the filters: "1" if its index
				// is fitted, otherwise "2". Later rows do not change it, and it stays null if no
				// row passes.
				if (null == scoreType) {
					scoreType = "1";
				}
			}
			else if (null == scoreType) {
				scoreType = "2";
			}

			// 记录自动评分指标对应的供应商
			if (isAutoScore) {
				Set<Object> autoScoreSupSet = null;
				// Same accumulation as for fitted indexes, recording the suppliers of each
				// auto-scored index.
				Object autoSupObj = autoScoreIndexMap.get(String.valueOf(indexId));
				if (null == autoSupObj) {
					autoScoreSupSet = new HashSet<>(2);
				}
				else {
					autoScoreSupSet = (Set<Object>) autoSupObj;
				}

				autoScoreSupSet.add(sup.getPkValue());
				autoScoreIndexMap.put(String.valueOf(indexId), autoScoreSupSet);
			}
		}

		// 已将指标数据收集完成，下面打开评分页面
		Map<String, Object> paramMap = new HashMap<>(2);
		paramMap.put("projectid", projectId);
		// 明细主键
		paramMap.put("detailid", detailIdSet);
		paramMap.put("isfitted", fitIndexMap);
		paramMap.put("isautoscore", autoScoreIndexMap);
		paramMap.put("scoretype", scoreType);

		// 当前项目需要评分的供应商
		LinkedHashMap<String, String> sortedSupMap = this.sortSupMap(context, supMap, projectId,
				projectObj.getLong("srctype.id"), projectObj.getBoolean("ishidesupplier"));
		paramMap.put("supplier", sortedSupMap);

		// 评分表单标识
		String entityName = SrcScoreFacade.isEvaluateScore(view.getEntityId()) ? "src_evaluatebyexpert"
				: "src_scorebysupplier";

		OpenFormUtils.openDynamicPage(view, entityName, ShowType.MainNewTabPage, paramMap, new CloseCallBack());

	}

	/**
	 * 将供应商进行排序
	 * @param args 扩展事件参数
	 * @param supMap 供应商数据
	 * @param projectId 当前打分的项目id
	 * @param sourceFlowId 寻源类型id
	 * @param isHideSupplier 是否隐藏供应商
	 * @return LinkedHashMap<String, String> 排序后的供应商
	 */
	public LinkedHashMap<String, String> sortSupMap(
			ExtPluginContext args, Map<String, String> supMap, long projectId, long sourceFlowId,
			boolean isHideSupplier) {

		// A fresh context carries only the view and these four parameters into the
		// SrcScoreInitSupplierOrder extension, which may replace "supplier" in its parameter map.
		ExtPluginContext context = new ExtPluginContext();
		context.setView(args.getView());
		context.getParamMap().put("supplier", supMap);
		context.getParamMap().put("projectid", projectId);
		context.getParamMap().put("sourceflow", sourceFlowId);
		context.getParamMap().put("ishidesupplier", isHideSupplier);

		ExtPluginFactory.executeExtplugin(SrcScoreInitSupplierOrder.class.getSimpleName(), context, false);

		LinkedHashMap<String, String> sortedSupMap = new LinkedHashMap<>(32);
		Object newSupObject = context.getParamMap().get("supplier");
		// Only a LinkedHashMap left under "supplier" is taken as the ordered result; otherwise the
		// original entries are copied in the HashMap's iteration order.
		if (newSupObject instanceof LinkedHashMap) {
			sortedSupMap = (LinkedHashMap<String, String>) newSupObject;
		}
		else {
			sortedSupMap.putAll(supMap);
		}
		return sortedSupMap;
	}

}
