/*
 * Form plugin for a page that lists the change bills of one project. Before binding, it reads a
 * project id, an optional entity name and a supplier id from the custom parameters. It then
 * queries src_bidchange ordered by bill date and fills the header and the entryentity grid.
 * Clicking a bill number in the grid checks permission for the change entity chosen from the
 * parent view and opens that bill read-only in a new main tab.
 */
package kd.scm.src.common.change;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.CheckPermission4OrgUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcBidChangeQuery extends AbstractFormPlugin implements HyperLinkClickListener {

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
		// Without parameters or a project id, the page binds with no rows.
		if (paraMap == null) {
			return;
		}
		Object projectIdObj = paraMap.get("projectid");
		if (null == projectIdObj) {
			return;
		}
		long projectId = PdsCommonUtils.object2Long(projectIdObj);

		String entityName = (String) paraMap.get("entityname");
		// The field matched against the id depends on the caller. Entityname "src_demand" with
		// projectid 100 filters demand = 100, "src_apply" filters apply, and any other value, or
		// none, filters project.
		String keyField = "project";
		if ("src_apply".equals(entityName)) {
			keyField = "apply";
		} else if ("src_demand".equals(entityName)) {
			keyField = "demand";
		}
		QFilter filters = new QFilter(keyField, "=", projectId);
		// Change bills from the batch decision business node are left out, and so are bills for
		// any other supplier.
		filters.and("template.biznode.number", "!=", PdsBizNodeEnums.BATCHDECISION.getValue());
		Object supplierId = this.getView().getFormShowParameter().getCustomParam("supplierid");
		filters.and("supplier.id", "=", PdsCommonUtils.object2Long(supplierId));
		String selectFields = "project.billno bidnum,project.bidname bidname,billno,billdate,template.id template,remark,billstatus,id billid";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidchange", selectFields, filters.toArray(),
				"billdate");
		if (rows == null || rows.size() == 0) {
			return;
		}
		
		this.getModel(). setValue("bidnum", rows.get(0).get("bidnum"));
		this.getModel().setValue("bidname", rows.get(0).get("bidname"));
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData("entryentity");
		TableValueSetter ts = new TableValueSetter(new String[0]);
		int i = 0;
		for(DynamicObject row:rows){	
			
			// Row index i is zero-based while seq is one-based, so three rows get seq 1, 2 and 3
			// at indices 0, 1 and 2.
			ts.set("seq", i + 1,i);

			ts.set("billno", row.get("billno"),i);

			ts.set("billdate", row.get("billdate"),i);

			ts.set("template", row.get("template"),i);
			
			ts.set("remark", row.get("remark"),i);
			

			ts.set("billstatus", row.get("billstatus"),i);

			ts.set("billid", row.get("billid"),i);
			
			i++;
		}
		model.deleteEntryData("entryentity");
		// The grid is cleared and the rows are created in one batch, so they replace any earlier
		// entries.
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// Registering here makes hyperLinkClick fire for links in the entryentity grid.
		EntryGrid entry = (EntryGrid) this.getControl("entryentity");
		entry.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		int rowIndex = evt.getRowIndex();
		if ("billno".equals(fieldName)) {
			Object billId = getModel().getValue("billid", rowIndex);
			// A row without a bill id, or a page with no parent view, opens nothing.
			if (billId == null || billId.toString().length() == 0) {
				return;
			}
			IFormView parentView = this.getView().getParentView();
			if (Objects.isNull(parentView)) {
				return;
			}
			boolean isPermission;
			String entityName;
			String entityId = parentView.getEntityId();
			// The prefix of the parent's entity id picks the change entity and its permission
			// item: tnd pages use tnd_bidchange, while src pages and any other prefix use
			// src_bidchange.
			if(entityId.startsWith("src")){
				entityName = "src_bidchange";
				isPermission = CheckPermission4OrgUtils.checkPermission4Org(entityName, billId.toString(),
						"4715a0df000000ac", "0DUM2+6E41IA");
			} else if(entityId.startsWith("tnd")){
				entityName = "tnd_bidchange";
				isPermission = CheckPermission4OrgUtils.checkPermission4Org(entityName, billId.toString(),
						"4715a0df000000ac", "0DUMFA=HL9S1");
			} else {
				entityName = "src_bidchange";
				isPermission = CheckPermission4OrgUtils.checkPermission4Org(entityName, billId.toString(),
						"4715a0df000000ac", "0DUM2+6E41IA");
			}
			if(!isPermission) {
				this.getView().showTipNotification(ResManager.loadKDString("无\"项目变更\"的新增权限，请联系管理员", 
						"SrcBidChangeQuery_0", "scm-src-common"));
				return;
			}
			Map<String, Object> paraMap = new HashMap<>(8);
			// The parent entity id is passed on as "entityname" and the bill id as "project".
			// Long.valueOf needs the stored bill id to be numeric text.
			paraMap.put("entityname", entityId);
			paraMap.put("project", billId);
			OpenFormUtils.openBillPage(this.getView(), entityName, Long.valueOf(billId.toString()),
					BillOperationStatus.VIEW, ShowType.MainNewTabPage, paraMap, null);
		}
	}
}
