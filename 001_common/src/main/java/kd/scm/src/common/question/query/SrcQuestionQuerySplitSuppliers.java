/*
 * Reloads a question bill from the database by its primary key. When the bill has origin "1",
 * publish type "4", audited status and more than one supplier-scope row, it is split into one bill
 * per distinct supplier. The first supplier reuses the loaded bill. Each later supplier gets a
 * deep clone with a new primary key and copies of the loaded bill's attachments. All resulting
 * bills are saved together in one call at the end.
 */
package kd.scm.src.common.question.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @desc 提问单按供应商范围拆分
 *
 */
public class SrcQuestionQuerySplitSuppliers implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// The bill is reloaded by primary key, so splitting works on the persisted data. The
		// reloaded object replaces the one in the context, and splitSuppliers(context) reads it
		// from there.
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(context.getBillObj()),
				"src_question");
		context.setBillObj(billObj);
		// 来源为提问、发布类型为4且供应商范围多于一个供应商时，对提问单进行拆分
		splitSuppliers(context);
	}

	/**
	 * @param context
	 *            扩展插件上下文
	 */
	public void splitSuppliers(ExtPluginContext context) {
		if (!"1".equals(context.getBillObj().getString("origin"))
				|| !"4".equals(context.getBillObj().getString("publishtype"))) {
			// 仅处理来源为提问且发布类型为4的单据
			return;
		}
		// Only bills in audited status are split; any other status falls through, and nothing is
		// cloned or saved.
		if (context.getBillObj().getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())) {
			// 提问单状态为审核
			DynamicObjectCollection supplierRows = context.getBillObj().getDynamicObjectCollection("supplierscope");
			// Zero or one supplier row leaves nothing to split.
			if (supplierRows.size() <= 1) {
				return;
			}
			splitSuppliers(context.getBillObj());
		}
	}

	/**
	 * @desc 拆分供应商
	 * @param billObj 单据对象
	 */
	public void splitSuppliers(DynamicObject billObj) {
		// The ids come back as a Set, so duplicate supplier rows collapse and the loop runs once
		// per distinct supplier.
		Set<Long> supplierIds = MultiBasedataUtils.getBasedataIdSet(billObj, "supplierscope");
		List<DynamicObject> billObjList = new ArrayList<>(supplierIds.size());
		// 默认情况下原billObj即为需保存的单据对象
		DynamicObject newBillObj = billObj;
		// count decides whether another clone is needed. With three suppliers: after the first,
		// count is 2 (≤3), so it clones; after the second, count is 3, so it clones; after the
		// third, count is 4 (>3), so it does not. This yields exactly three objects and no spare
		// clone.
		int count = 1;
		// Only the loaded bill's id is held here, so every clone copies its attachments from the
		// loaded bill.
		Set<String> ids = new HashSet<>(1);
		// 记录原单据id，用于复制附件
		ids.add(String.valueOf(billObj.getPkValue()));
		for (long supplierId : supplierIds) {
			//supplierscope 内容更新为当前供应商
			MultiBasedataUtils.setMultiBasedataForBillObj(newBillObj, supplierId, "supplierscope");
			billObjList.add(newBillObj);
			count++;
			if (count <= supplierIds.size()) {
				// 还有后续供应商时，新billObj为原billObj的clone对象
				newBillObj = (DynamicObject) OrmUtils.clone(billObj, true, true);
				// clone后设置id
				PdsCommonUtils.setPrimaryKey(newBillObj);
				//复制附件
				AttachmentUtils.cloneAttachments("src_question", ids, "src_question",
						newBillObj, null);
			}
		}
		// The saved list holds the loaded bill, now narrowed to the first supplier, followed by
		// one clone per remaining supplier.
		PdsCommonUtils.saveDynamicObjects(billObjList);
	}

}
