/*
 * Sets up the per-supplier checkbox and text columns of the score-assist "score_entry" grid and
 * fills them from the parent form. Column keys are built for each supplier in the "supplier" page
 * parameter. Visibility follows scoretype: "1" shows the checkboxes and "2" shows the text fields.
 * The text keys are handed back through context.setEntryKeys. Outside a property change, each row
 * disables its checkbox or text columns by whether its index is fitted, copies values from the
 * matching parent row, and disables the cells of suppliers that have no parent row.
 */
package kd.scm.src.common.extplugin.srcoreassist;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * 供应商评标配置初始化模态框字段
 */
public class SrcScoreInitSupFieldPlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		IFormView view = context.getView();

		// 统计要评分的指标
		DynamicObject scoreAssitObj = view.getModel().getDataEntity(true);

		Object isFittedObj = view.getFormShowParameter().getCustomParam("isfitted");
		Map<String, Object> isFitMap = null;
		if (isFittedObj instanceof Map) {
			isFitMap = (Map<String, Object>) isFittedObj;
		}

		Map<String, String> supMap = this.getSupMap(context);
		if (null == supMap) {
			return;
		}

		DynamicObjectCollection scoreEntryCols = scoreAssitObj.getDynamicObjectCollection("score_entry");
		if (scoreEntryCols.size() == 0) {
			return;
		}

		// With an absent supplier parameter the map is empty, so both key arrays are empty and no
		// supplier column is touched.
		String[] fitFieldKeys = SrcScoreBySupUtil.getSupFieldKey(supMap, SrcScoreBySupUtil.PREFIXCHECKBOX);
		String[] valFieldKeys = SrcScoreBySupUtil.getSupFieldKey(supMap, SrcScoreBySupUtil.PREFIXTEXT);

		// 统一处理评分方式的可见性
		this.visiableSupFiled(context, fitFieldKeys, valFieldKeys);

		// 可录入分值的Key
		context.setEntryKeys(Arrays.asList(valFieldKeys));

		// 仅在非属性变更时赋值
		if (null == context.getPropertyChangeArgs()) {

			Map<String, DynamicObject> entryMap = this.getParentEntryMap(context);

			int i = 0;
			for (DynamicObject scoreEntry : scoreEntryCols) {
				Long indexId = scoreEntry.getLong("indexid");
				// A row whose index id is a key of the "isfitted" parameter keeps its checkboxes
				// and loses its text cells; otherwise the checkboxes are disabled. For example,
				// with {"12": ...}, the row with indexid 12 gets its text fields disabled.
				if (null == isFitMap || (null != isFitMap && null == isFitMap.get(String.valueOf(indexId)))) {
					view.setEnable(false, i, fitFieldKeys);
				}
				else {
					view.setEnable(false, i, valFieldKeys);
				}

				for (Map.Entry<String, String> supEntry : supMap.entrySet()) {
					// This key must be built the same way as in getParentEntryMap, from the row
					// and the supplier primary key, for the parent row of the same supplier to be
					// found.
					String groupKey = SrcScoreBySupUtil.getRowGroupKey(scoreEntry, supEntry.getKey());
					DynamicObject entry = entryMap.get(groupKey);
					String fittedKey = SrcScoreBySupUtil.getCheckBoxKey(supEntry.getKey());
					String textKey = SrcScoreBySupUtil.getTextKey(supEntry.getKey());

					if (null == entry) {
						view.setEnable(false, i, new String[] { fittedKey });
						view.setEnable(false, i, new String[] { textKey });
						continue;
					}
					else {
						view.getModel().setValue(fittedKey, entry.getBoolean("isfitted"), i);
						view.getModel().setValue(textKey, entry.getString("value"), i);
					}
				}
				// i follows the position in scoreEntryCols and serves as the grid row index; the
				// continue above skips only one supplier, not this increment.
				i++;
			}
		}
	}

	/**
	 * 针对评分方式的可见性
	 * 
	 * @param context 扩展事件上下文
	 * @param fitFieldKeys 复选框字段
	 * @param valFieldKeys 文本字段
	 */
	private void visiableSupFiled(ExtPluginContext context, String[] fitFieldKeys, String[] valFieldKeys) {
		IFormView view = context.getView();
		Object scoretype = view.getModel().getValue("scoretype");
		// Any other value, including null (which compares as "null"), leaves the current
		// visibility unchanged.
		if (String.valueOf(scoretype).equals("1")) {
			view.setVisible(true, fitFieldKeys);
			view.setVisible(false, valFieldKeys);
		}
		else if (String.valueOf(scoretype).equals("2")) {
			view.setVisible(false, fitFieldKeys);
			view.setVisible(true, valFieldKeys);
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
		Object supObject = view.getFormShowParameter().getCustomParam("supplier");
		if (supObject instanceof Map) {
			supMap = (Map<String, String>) supObject;
		}
		return supMap;
	}

	/**
	 * 返回父单据的评分明细Map
	 * 
	 * @param context 扩展事件上下文
	 * @return Map
	 */
	public Map<String, DynamicObject> getParentEntryMap(ExtPluginContext context) {
		// 获取父视图
		IFormView parentView = context.getView().getParentView();
		if (null == parentView) {
			// With no parent view every lookup misses, so each supplier cell in every row is
			// disabled.
			return Collections.emptyMap();
		}
		IDataModel pModel = parentView.getModel();
		DynamicObjectCollection pScoreEntryCols = pModel.getEntryEntity("score_entry");

		Map<String, DynamicObject> entry_objMap = new HashMap<>(pScoreEntryCols.size());
		for (int i = 0; i < pScoreEntryCols.size(); i++) {
			DynamicObject supplier = pScoreEntryCols.get(i).getDynamicObject("supplier");
			// Parent rows without a supplier are left out; if two rows give the same key, the
			// later row wins.
			if (null == supplier) {
				continue;
			}
			String uniqueKey = SrcScoreBySupUtil.getRowGroupKey(pScoreEntryCols.get(i), supplier.getPkValue());
			entry_objMap.put(uniqueKey, pScoreEntryCols.get(i));
		}
		return entry_objMap;
	}
}
