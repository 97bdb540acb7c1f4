/*
 * Edits the "entryentity" rows of item (purlist) and supplier for a winning-bid change, and also
 * serves the "src_addsupplier" form, which holds its own project. The item lookup is limited to
 * the project's items that have no supplier and are not listed as ended. The supplier lookup
 * filter is chosen by the flow's "isAddInviteSupplier" parameter. On submit, rows without an item
 * are dropped and a repeated item cancels the operation. When the parent is a "tnd_bidchange" bill
 * with a supplier, the supplier column is disabled and filled when an item is chosen.
 */
package kd.scm.src.formplugin.bidchange;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 *标的邀请供应商(中标变更) 编辑页面插件	
 */
public class SrcItemSupplierChgEdit extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String operateKey=((AbstractOperate)evt.getSource()).getOperateKey();
		switch(operateKey){
			case "submit":
				deleteInvalidRows();
				// Repeats are checked on purlist alone, so each item may appear once.
				Map<String,Object> resultMap=SrmCommonUtil.isRepeatForEntry(getModel().getEntryEntity("entryentity"), "purlist", null, null);
				if(!(Boolean)resultMap.get("succed")){
					evt.setCancel(true);
					evt.setCancelMessage(resultMap.get("message").toString());
				}
				break;
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit purlistControl=this.getView().getControl("purlist");
		if(null!=purlistControl){
			purlistControl.addBeforeF7SelectListener(this);
		}
		BasedataEdit supplierControl=this.getView().getControl("supplier");
		if(null!=supplierControl){
			supplierControl.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		 ListShowParameter showParameter=(ListShowParameter)evt.getFormShowParameter();
		 long projectId=0;
		 String propertyName=evt.getProperty().getName();
		 // "src_addsupplier" carries the project itself. Every other form takes it from the parent
		 // bill.
		 if(getView().getEntityId().equals("src_addsupplier")){
			 projectId=SrmCommonUtil.getPkValue(getView().getModel().getDataEntity().getDynamicObject("project"));
		}else{
		    projectId=SrmCommonUtil.getPkValue(getView().getParentView().getModel().getDataEntity().getDynamicObject("project"));
		} 
		 int currIndex = getModel().getEntryCurrentRowIndex("entryentity");
		if(projectId==0){
			return;
		}
		 switch(propertyName){
			 case "purlist":
				 QFilter purlistFilter=getPurlistFilter( projectId);
				 evt.getCustomQFilters().add(purlistFilter);
				 break;
			case "supplier":
				showParameter.setCustomParam("setSupStatusShowAll", "true");
				long purlistId=(long) SrmCommonUtil.getPkValue(((DynamicObject)getModel().getEntryEntity("entryentity").get(currIndex)).getDynamicObject("purlist"));
				// An empty "addsupplier" counts as "4". Only type "4" requires an item before a
				// supplier can be chosen.
				String addType= PdsCommonUtils.object2String(getModel().getDataEntity().get("addsupplier"),"4");
				
				if("4".equals(addType)&&purlistId==0){
					getView().showTipNotification(ResManager.loadKDString("请先选择标的，再选择供应商。", "SrcItemSupplierChgEdit_0", "scm-src-formplugin"));
					evt.setCancel(true);
					return;
				}
				QFilter supplierFilter = null;
				String addSupplierType = getAddSupplierType();
				// The flow parameter defaults to "0". Value "2", or any unknown value, leaves the
				// filter null, so the lookup is not narrowed.
				switch (addSupplierType) {
				case "0":
					supplierFilter = getExcludedSupplierFilter(projectId, purlistId);
					break;
				case "1":
					supplierFilter = getProjectSupplierFilter();
					break;
				case "2":
					break;
				}
				if (null != supplierFilter) {
					evt.getCustomQFilters().add(supplierFilter);
				}
				break;
		}
	}
	
	private QFilter getExcludedSupplierFilter(long projectId, long purlistId) {
		Set<Long> supplierIds = null;
		// On "src_addsupplier" opened from "src_negotiatebill", only entries whose status has
		// reached OPENED are counted as existing suppliers.
		if (getView().getEntityId().equals("src_addsupplier")) {
			
			QFilter qfilter = null;
			
			if(getView().getParentView().getEntityId().equals("src_negotiatebill")) {
				qfilter = new QFilter("entrystatus", ">=", ProjectStatusEnums.OPENED.getValue());
			}
			
			supplierIds = SupplierUtil.getPurlistSupplierIds(projectId, purlistId,qfilter);
			
			
		} else {
			supplierIds = SupplierUtil.getItemSupplierIds(projectId, purlistId);
		}
		
		// A null or empty set returns null, so the caller adds no "not in" filter.
		if ((null != supplierIds) && (supplierIds.size() > 0)) {
			QFilter supplierFilter = new QFilter("id", "not in", supplierIds);
			return supplierFilter;
		}
		return null;
	}
	
	private QFilter getProjectSupplierFilter() {
		Set<Long> inviteSupplierIds = getInviteSupplierIds();
		// With no invited suppliers this returns null, so the lookup shows all suppliers rather
		// than none.
		if ((null != inviteSupplierIds) && (inviteSupplierIds.size() > 0)) {
			QFilter supplierFilter = new QFilter("id", "in", inviteSupplierIds);
			return supplierFilter;
		}
		return null;
	}
	
	
	/**
	 * Same clean-up as the invite form, but a row is kept only if it has a purlist with a non-zero
	 * id. The return value is the kept-row count.
	 */
	private int deleteInvalidRows() {
		int index = 0;
		DynamicObjectCollection rows = ((AbstractFormDataModel) getModel()).getDataEntity(true).getDynamicObjectCollection("entryentity");
		if ((rows == null) || (rows.size() == 0)) {
			return index;
		}
		Iterator<DynamicObject> ite = rows.iterator();
		while (ite.hasNext()) {
			DynamicObject obj = ite.next();
			if ((obj.getDynamicObject("purlist") == null) || (obj.getLong("purlist.id") == 0)) {
				ite.remove();
				continue;
			}
			index++;
		}
		getView().updateView();
		return index;
	}
	
	public void beforeBindData( EventObject e ){
		super.beforeBindData( e );
		//当其为供应商角色时，将关联供应商禁用
		if (getSupplierId() > 0) {
			// Supplier-role bills fix the supplier, because propertyChanged fills it from the
			// parent bill.
			this.getView().setEnable(false, -1, new String[]{"supplier"});
		}
	}
	
	public void propertyChanged( PropertyChangedArgs e ){
		
		String fieldKey = e.getProperty().getName();
		switch(fieldKey){
			case "purlist":
				// The parent supplier is passed wrapped in a one-element array.
				if (getSupplierId() > 0) {
					this.getModel().setValue("supplier", new Object[] {getSupplierId()},
							e.getChangeSet()[0].getRowIndex());
				}
				break;
		}
	}
	
	/**
	 * Returns 0 unless the parent exists and is "tnd_bidchange". Any exception while reading the
	 * supplier is swallowed, and the result stays 0.
	 */
	private long getSupplierId() {
		long supplierId = 0L;
		IFormView parentView = this.getView().getParentView();
		if (Objects.isNull(parentView)) {
			return supplierId;
		}
		if (!Objects.equals(parentView.getEntityId(), "tnd_bidchange")) {
			return supplierId;
		}
		
		try {
			DynamicObject dataEntity = parentView.getModel().getDataEntity();
			supplierId = SrmCommonUtil.getPkValue(dataEntity.getDynamicObject("supplier"));
		} catch (Exception e) {
		}
		return supplierId;
	}
	
	private String getAddSupplierType() {
		long sourceFlowId = 0;
		long projectId = 0;
		// The change form reads the source flow and project from its parent bill, other forms from
		// their own model. The parameter is looked up in "pds_flowconfig" with "0" as the default.
		if ("src_itemsupplier_chg".equals(getView().getEntityId())) {

			sourceFlowId = getView().getParentView().getModel().getDataEntity().getLong("project.srctype.id");
			projectId = getView().getParentView().getModel().getDataEntity().getLong("project.id");
		} else {
			sourceFlowId = getModel().getDataEntity().getLong("project.srctype.id");
			projectId = getModel().getDataEntity().getLong("project.id");

		}
		return PdsCommonUtils.object2String(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isAddInviteSupplier", "0", projectId), "0");
	}
	
	private Set<Long> getInviteSupplierIds() {
		// The change form holds no project: it is on the parent bill (as in getAddSupplierType).
		QFilter qfilter = new QFilter("billid", "=", ("src_itemsupplier_chg".equals(getView().getEntityId())
				? getView().getParentView().getModel() : getModel()).getDataEntity().getLong("project.id"));
		// Invitation rows whose billid equals the project id are read. Their supplier ids are
		// collected into a set, which drops duplicates.
		DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierinvite", "supplier.id", qfilter.toArray());

		return rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
	}
	/** 
	* 获取标的
	*/ 
	private QFilter getPurlistFilter(long projectId){
		// Only items of this project whose supplier is 0, meaning none assigned yet, are offered.
		QFilter qfilters = new QFilter("project", "=", projectId);
		qfilters.and("supplier","=",0L);
		//已经选中获取截标之后成交的标的
		Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
		// Items that getPurilstEndIds returns for the project are excluded as well.
		qfilters.and("purlist.id","not in",purListEndIds);
		return qfilters;
	}
}
