/*
 * On save of a purchase list, copies the values of its editable entry fields onto the linked
 * "src_purlistf7" records and saves those records. The editable field list comes from the
 * component configuration named by the view's "compconfigid". Nothing happens if there is no
 * configuration, no editable field, or no entry. Entries are keyed by srcentryid, which is used
 * both as the "entryid" load filter and as the lookup key against each loaded record's primary
 * key. Each field value is converted by setVal before it is set.
 */
package kd.scm.src.common.extplugin.purlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 采购清单保存 更新关联寻源明细 可编辑字段值
 *
 */
public class SrcPurlistWriteBackSrcEntryPlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		DynamicObject purListObj = context.getBillObj();
		DynamicObjectCollection cols = purListObj.getDynamicObjectCollection("entryentity");
		if (cols.size() == 0) {
			return;
		}
		// 获取可编辑字段
		List<String> isEditableProList = this.getEditableProList(context);

		if (isEditableProList.size() == 0) {
			return;
		}

		// 处理订货比例和物料名称
		this.setOrderRatio(cols);

		Map<Long, DynamicObject> entryIdColMap = getColMap(cols);

		// 获取采购清单f7
		DynamicObject[] objs = this.getSrcPurlistData(entryIdColMap.keySet(), isEditableProList);

		for (DynamicObject obj : objs) {
			// Records are loaded by "entryid" but matched here by primary key; a record whose key
			// is not among the srcentryid values is left as loaded.
			DynamicObject col = entryIdColMap.get(PdsCommonUtils.object2Long(obj.getPkValue()));
			if (null != col) {
				for (String pro : isEditableProList) {
					Object proVal = col.get(pro);
					setVal(obj, pro, proVal);
				}
			}
		}

		// Every loaded record is saved, including any that found no matching entry.
		SaveServiceHelper.save(objs);
	}

	/**
	 * Entry collections are copied through PdsCommonUtils.cloneCols rather than shared, reference
	 * fields are stored as their primary key, and other values are set as they are. An exception
	 * from set is caught and ignored, so a field the target cannot take is skipped without notice.
	 */
	public void setVal(DynamicObject obj, String pro, Object proVal) {
		try {
			if (proVal instanceof DynamicObjectCollection) {
				obj.set(pro, PdsCommonUtils.cloneCols((DynamicObjectCollection) proVal));
			}
			else if (proVal instanceof DynamicObject) {
				obj.set(pro, ((DynamicObject) proVal).getPkValue());
			}
			else {
				obj.set(pro, proVal);
			}

		}
		catch (Exception e) {
			
		}
	}

	/**
	 * 获取采购清单
	 * @param srcEntryIdSet
	 * @param isEditableProList
	 * @return
	 */
	public DynamicObject[] getSrcPurlistData(Set<Long> srcEntryIdSet, List<String> isEditableProList) {
		QFilter entryIdFilter = new QFilter("entryid", "in", srcEntryIdSet);
		String selectFields = getSelectFields(isEditableProList);
		DynamicObject[] objs = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				new QFilter[] { entryIdFilter });
		return objs;
	}

	/**
	 * 返回 SrcEntryId 对应项的Map
	 * @param cols
	 * @return
	 */
	public Map<Long, DynamicObject> getColMap(DynamicObjectCollection cols) {
		// If two entries share a srcentryid, the merge function keeps the first one met.
		Map<Long, DynamicObject> entryIdColMap = cols.stream().collect(
				Collectors.toMap(col -> col.getLong("srcentryid"), col -> col, (v1, v2) -> v1));
		return entryIdColMap;
	}

	/**
	 * 设置订货比例和物料名称
	 * @param cols
	 */
	public void setOrderRatio(DynamicObjectCollection cols) {
		SrcPurListUtil.validatorMaterialNaneSupplier(cols);
	}

	/**
	 * 获取可编辑字段
	 * @param context
	 * @return
	 */
	public List<String> getEditableProList(ExtPluginContext context) {

		List<String> isEditableProList = new ArrayList<>();
		IFormView compView = context.getView();

		Object compConfigId = compView.getModel().getValue("compconfigid");
		// A missing or blank id returns the empty list, which makes process return early.
		if (null == compConfigId || String.valueOf(compConfigId).trim().length() == 0) {
			return isEditableProList;
		}
		DynamicObject compConfigObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(compConfigId.toString()),
				"pds_compconfig");
		// 获取可编辑字段列表
		isEditableProList = PdsCompConfigUtil.getProsByCompConfig(compConfigObj, compView.getEntityId(),
				"entryentity", "iseditable", true);

		List<String> calPros = new ArrayList<>(8);
		calPros.add("qty");
		calPros.add("price");
		calPros.add("taxprice");
		calPros.add("amount");
		calPros.add("taxamount");
		calPros.add("tax");
		calPros.add("dctamount");

		// When any of these five fields is editable, all seven calculation fields are appended in
		// calPros order if they are not already present. For example, ["price"] becomes price,
		// qty, taxprice, amount, taxamount, tax, dctamount. An editable tax or dctamount alone
		// does not trigger this.
		if (isEditableProList.contains("taxprice")
				|| isEditableProList.contains("price")
				|| isEditableProList.contains("amount")
				|| isEditableProList.contains("taxamount")
				|| isEditableProList.contains("qty")) {
			for (String calPro : calPros) {
				if (!isEditableProList.contains(calPro)) {
					isEditableProList.add(calPro);
				}
			}
		}

		return isEditableProList;
	}

	/**
	 * 拼接查询字段
	 * @param isEditableProList
	 * @return
	 */
	public String getSelectFields(List<String> isEditableProList) {
		// The list is appended after "id"; for example, ["qty","price"] yields "id,qty,price".
		StringBuilder selectFieldsSb = new StringBuilder("id");
		for (String pro : isEditableProList) {
			if (selectFieldsSb.length() > 0) {
				selectFieldsSb.append(",").append(pro);
			}
			else {
				selectFieldsSb.append(pro);
			}

		}
		return selectFieldsSb.toString();
	}
}
