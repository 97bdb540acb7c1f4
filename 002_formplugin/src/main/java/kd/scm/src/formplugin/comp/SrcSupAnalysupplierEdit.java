/*
 * Bill plugin that fills its entry grid with the participating suppliers of the parent's sourcing
 * project on the getsupplier operation. getSupplierIds reads the project from the parent view and
 * queries enrollment records, falling back to invitations. createSupplierEntry then replaces every
 * entry row with one row per returned ID. A null or empty ID list leaves the grid unchanged.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcSupAnalysupplierEdit extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String operateKey = ((AbstractOperate)evt.getSource()).getOperateKey();
		switch (operateKey) {
		// The operation is not canceled, so it goes on after the rows are rebuilt.
		case "getsupplier":
			this.createSupplierEntry(this.getSupplierIds());
			break;

		default:
			break;
		}
	}

	/**
	 * 从父单据获取项目ID，根据项目ID去查参与供应商
	 */
	private List<Long> getSupplierIds() {
		// Returns null when there is no parent view, no project (after a tip) or no participant
		// rows; createSupplierEntry treats null as nothing to do.
		IFormView parentView = this.getView().getParentView();
		if (null == parentView) {
			return null;
		}
		long projectId = parentView.getModel().getDataEntity().getLong("project.id");
		if (projectId == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写寻源项目。", "SrcSupAnalysupplierEdit_0",
							"scm-src-formplugin", new Object[0]));
			return null;
		}
		// 参与供应商优先取“供应商报名”单据的数据，其次取“供应商邀请”
		// 只需要供应商ID
		QFilter qfilters = new QFilter("billid", "=", projectId);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_enrollsupplier", "supplier.id",
				qfilters.toArray());
		if (rows.size() == 0) {
			// The invitation query runs only when no enrollment rows exist; the two sources are
			// never merged.
			rows = QueryServiceHelper.query("src_supplierinvite", "supplier.id",qfilters.toArray());
		}
		if (rows.size() == 0) {
			return null;
		}
		// IDs are not de-duplicated, so a supplier with several records gets several rows.
		return rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toList());
	}

	/**
	 * 使用获取到的供应商ID在分录中创建新的行
	 * @param supplierIds 供应商ID
	 */
	private void createSupplierEntry(List<Long> supplierIds) {
		if (null == supplierIds || supplierIds.size() == 0) {
			return;
		}
		int i = 0;
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 清空分录的数据
		model.deleteEntryData("entryentity");
		TableValueSetter ts = new TableValueSetter();
		for (long supplierId : supplierIds) {
			// Only the supplier field is set on each new row i.
			ts.set("supplier", supplierId, i);
			i++;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}
}
