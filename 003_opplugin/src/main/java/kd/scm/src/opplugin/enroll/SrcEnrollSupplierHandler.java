/*
 * Creates enroll-supplier records for a successful enrollment. It first deletes earlier records of
 * the same project and supplier, then builds records from the package rows, gives each a clone of
 * the converted enrollment attachments, and stores the list on the context. Outside auto-publish,
 * the records are saved at once and reloaded by id, so the context ends up holding the reloaded
 * records.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 供应商报名处理器，创建报名供应商
 *
 */
public class SrcEnrollSupplierHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {

		if (context.isSucced()) {
			this.createEnrollSupplier(context);
		}
	}

	protected void createEnrollSupplier(PdsEnrollContext context) {

		QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
		qfilter.and("supplier.id", "=", context.getSupplierId());
		// 删除旧的报名记录
		DeleteServiceHelper.delete("src_enrollsupplier", qfilter.toArray());

		List<DynamicObject> enrollSupplierList = new ArrayList<>();
		DynamicObjectCollection attachRows = context.getBillObj().getDynamicObjectCollection("enrollbidattach");
		// Attachment rows are converted once here, and each record below receives its own clone of
		// them.
		AttachmentUtils.convertTempAttachments(attachRows);

		// The sequence counts the project's records that remain after this supplier's old ones
		// were deleted, plus one. Three remaining rows give 4, and none give 1. Every record
		// created in this call shares that number.
		int indexSeq = getIndexSeq(context);
		long packageId;
		for (DynamicObject packageObj : context.getPackageObjs()) {
			packageId = 0;
			// Only management type 2 takes a package id, read from the fbasedataid of each package
			// row; with any other type, packageId stays 0.
			if (null != context.getManageType() && "2".equals(context.getManageType())) {
				DynamicObject basedataObj = packageObj.getDynamicObject("fbasedataid");
				packageId = (long) basedataObj.getPkValue();
			}

			DynamicObject supplierObj = SupplierUtil
					.createSupplierObj("src_enrollsupplier", context, indexSeq, packageId);
			supplierObj.set("bidattach", PdsCommonUtils.cloneAttachment(attachRows));
			supplierObj.set("applytime", TimeServiceHelper.now());
			supplierObj.set("supplierip", PdsCommonUtils.getLoginIp());
			if (context.isAutoPublish()) {
				// 报名供应商默认全部入围
				supplierObj.set("isselect", "1");
				supplierObj.set("note", ResManager.loadKDString("系统自动推荐入围", "SrcEnrollSupplierHandler_0",
						"scm-src-opplugin", new Object[0]));
			}

			enrollSupplierList.add(supplierObj);
			// With packageId 0 the loop stops after the first record, so a project not managed by
			// package gets exactly one record, however many package rows there are.
			if (packageId == 0) {
				// 没有包件信息
				break;
			}
		}
		context.setEnrollSupplierList(enrollSupplierList);
		// 非自动发布时先保存，再按ID重新加载
		if (!context.isAutoPublish()) {
			PdsCommonUtils.saveDynamicObjects(enrollSupplierList);
			// The ids are read from the objects just saved, and the records are reloaded by those
			// ids.
			Set<Long> enrollEntryIds = context.getEnrollSupplierList().stream().map(e -> e.getLong("id"))
					.collect(Collectors.toSet());
			enrollSupplierList = SupplierUtil.reloadSupplierList("src_enrollsupplier", enrollEntryIds);
			context.setEnrollSupplierList(enrollSupplierList);
		}
	}

	private int getIndexSeq(PdsEnrollContext context) {

		int indexSeq = 1;
		QFilter projectFilter = new QFilter("billid", "=", context.getProjectId());
		DynamicObjectCollection rows = QueryServiceHelper.query("src_enrollsupplier", "id",
				projectFilter.toArray());
		if (null != rows && rows.size() > 0) {
			indexSeq = rows.size() + 1;
		}
		return indexSeq;
	}

}
