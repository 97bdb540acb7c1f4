/*
 * Edits the "entrysupplier" rows (package and supplier) of a bid-change child form, reading the
 * project, its multi-package flag and any supplier from the parent bill. Binding shows the package
 * field only for multi-package projects and sets "issupplier" when the parent bill has a supplier.
 * In single-package projects, new rows get the project's one "ByItem" package. The package,
 * supplier and supplieruser lookups are narrowed by filters built from the parent project. On
 * submit, rows without a supplier are dropped and repeated package/supplier pairs cancel the
 * operation.
 */
package kd.scm.src.formplugin.bidchange;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**招商安排-邀请供应商(投标变更) 编辑页面插件	*
 */
public class SrcInviteSupplierChgEdit extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	/**
	 * 防止循环引用
	 */
	private boolean isPuragentChange = false;
	
	/**
	 * Nothing is set when SrcBidChangeUtil finds no parent view. Otherwise "issupplier" is true
	 * only when the parent bill's supplier has a positive id.
	 */
	public void beforeBindData( EventObject e ){
		super.beforeBindData( e );
		IFormView parentView=SrcBidChangeUtil.getParentView(getView());
		if(null==parentView){
			return;
		}
		setPackageVisible();
		setInviteSupplierVisible();
		if (getSupplierId() > 0) {
			getModel().setValue("issupplier", true);
		} else {
			getModel().setValue("issupplier", false);
		}
	}
	
	/**
	 * 根据父页面单据类型隐藏邀请供应商字段
	 */
	private void setInviteSupplierVisible() {
		// This reads getParentView() directly and hides "invitesupplier" only when the parent
		// form's entity is "tnd_bidchange".
		IFormView parentView = getView().getParentView();
		if (Objects.isNull(parentView)) {
			return;
		}
		String entityId = parentView.getEntityId();
		if (Objects.equals(entityId, "tnd_bidchange")) {
			getView().setVisible(Boolean.FALSE, new String[]{"invitesupplier"});
		}
	}
	
	
	public void propertyChanged(PropertyChangedArgs evt){	
		super.propertyChanged(evt);
		String fieldKey=evt.getProperty().getName();
		// Only the first entry of the change set is used, so a batch change is handled for its
		// first row alone.
		int currIndex = evt.getChangeSet()[0].getRowIndex();
		switch(fieldKey){
			case "package":
				//当供应商角色为供应商时
				if (getSupplierId() > 0) {
					// If the parent bill carries a supplier, choosing a package fills that same
					// supplier into the row.
					getModel().setValue("supplier", getSupplierId(),
							evt.getChangeSet()[0].getRowIndex());
				}
				break;
			case "supplier":
				SupplierUtil.supplierChangedHandle(getModel(),evt);
				// Changing the supplier resets both agent flags. It also clears supplieruser,
				// because the user lookup is filtered by the supplier's business partner.
				resetPurAgentValues(currIndex,"ispuragent","isfeeagent");
				getModel().setValue("supplieruser", null, evt.getChangeSet()[0].getRowIndex());
				break;
			case "ispuragent":
				resetPurAgentValues(currIndex,"ispuragent",null);
				break;
			case "isfeeagent":
				resetPurAgentValues(currIndex,null,"isfeeagent");
				break;
		}
	}
	/** 
	* 属性值改变时，重新设置购方代理和代理费用
	*/ 
	private void resetPurAgentValues(int currIndex,String isPurAgentField,String isFeeAgentField){
		// The flag is raised before the handler runs and lowered after, so a field change made
		// inside the handler that comes back through propertyChanged does nothing. A null field
		// name leaves that flag out of the reset.
		if(!isPuragentChange){
			isPuragentChange=true;
			SupplierUtil.isPuragentChangedHandle(getView(), currIndex, isPurAgentField,isFeeAgentField);
			isPuragentChange=false;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String operateKey=((AbstractOperate)evt.getSource()).getOperateKey();
		switch(operateKey){
			case "submit":
				// Empty rows are removed first so they are not compared in the repeat check. The
				// check returns a map whose "succed" entry decides whether submit is cancelled.
				deleteInvalidRows();
				Map<String,Object> resultMap=SrmCommonUtil.isRepeatForEntry(getModel().getEntryEntity("entrysupplier"), "package", "supplier", null);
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
		// Each control may be absent from the layout, so the listener is only attached where the
		// control exists.
		BasedataEdit packageControl=this.getView().getControl("package");
		if(null!=packageControl){
			packageControl.addBeforeF7SelectListener(this);
		}
		BasedataEdit supplierControl=this.getView().getControl("supplier");
		if(null!=supplierControl){
			supplierControl.addBeforeF7SelectListener(this);
		}
		BasedataEdit supplierUserEdit=this.getView().getControl("supplieruser");
		if(null!=supplierUserEdit){
			supplierUserEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter=(ListShowParameter)evt.getFormShowParameter();
		String propertyName=evt.getProperty().getName();
		long projectId=SrmCommonUtil.getPkValue(getView().getParentView().getModel().getDataEntity().getDynamicObject("project"));

		int currIndex = getModel().getEntryCurrentRowIndex("entrysupplier");
		// With no project on the parent bill, no filter is added and the lookup opens unfiltered.
		if(projectId==0){
			return;
		}
		switch(propertyName){
			case "package":
				QFilter packageFilter=new QFilter("project","=",projectId);
				// For a supplier-role bill, packages already invited for that supplier are left
				// out.
				if(getSupplierId()>0){
					packageFilter.and("id", "not in", SupplierUtil.getInvitePackageIds(projectId, getSupplierId()));
				}
				evt.getCustomQFilters().add(packageFilter);
				break;
			case "supplier":
				showParameter.setCustomParam("setSupStatusShowAll", "true");
				long packageId=SrmCommonUtil.getPkValue(((DynamicObject)getModel().getEntryEntity("entrysupplier").get(currIndex)).getDynamicObject("package"));
				if(isMultipackage()&&packageId==0){
					getView().showTipNotification(ResManager.loadKDString("请先选择标段，再选择供应商。", "SrcInviteSupplierChgEdit_0", "scm-src-formplugin"));
					evt.setCancel(true);
				}
				QFilter supplierFilter=null;
				long supplierId=getSupplierId();
				// A supplier-role bill can only pick its own supplier. Otherwise the suppliers
				// that SupplierUtil reports as invited for this project and package are excluded.
				if(supplierId>0){
					supplierFilter=new QFilter("id","=",supplierId);
				}else{
					supplierFilter=new QFilter("id", "not in", SupplierUtil.getInviteSupplierIds(projectId, packageId));
				}
				evt.getCustomQFilters().add(supplierFilter);
				break;
			case "supplieruser":
				// This case reads the supplier from the event's row, while the other cases use the
				// entry's current row.
				Object currSupObj = getModel().getValue("supplier", evt.getRow());
				if(null == currSupObj){
					getView().showTipNotification(ResManager.loadKDString("请先选择供应商。", "SrcInviteSupplierChgEdit_2", "scm-src-formplugin"));
					evt.setCancel(true);
					return;
				}
				long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(((DynamicObject)currSupObj).getLong("id"));
				QFilter qFilter = new QFilter("bizpartner" ,"=" ,bizPartnerId);
				evt.getCustomQFilters().add(qFilter);
				break;
		}
	}
	
	/**
	 * The package is shown and required only in multi-package projects.
	 */
	private void setPackageVisible(){
		BasedataEdit packageControl=this.getView().getControl("package");
		if (isMultipackage()) {
			this.getView().setVisible(Boolean.TRUE, new String[] {"package" });
			packageControl.setMustInput(true);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"package" });
			packageControl.setMustInput(false);
		}
	}
	
	/**
	 * A single-package project has one package, so it is looked up once and written to every added
	 * row. beginInit/endInit keeps these writes from running the change handlers.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		if(!isMultipackage()){
			getModel().beginInit();
			// Each added row is set at its own index, which also covers rows inserted above others.
			long packageId = getPackage();
			for (RowDataEntity row : e.getRowDataEntities()) {
				getModel().setValue("package", packageId, row.getRowIndex());
			}
			getModel().endInit();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Only the last row is filled. For example, with 3 rows the package goes to index 2.
		if(!isMultipackage()){
			int count = getModel().getEntryRowCount("entrysupplier");
			if (count > 0) {
				getModel().beginInit();
				getModel().setValue("package", getPackage(), count-1);
				getModel().endInit();
			}
		}
	}
	
	/**
	 * Loads the project's "src_packagef7" record whose packagename is "ByItem". Returns 0 when
	 * there is no parent view or no such record.
	 */
	private long getPackage() {
		IFormView parentView = SrcBidChangeUtil.getParentView(getView());
		if (parentView == null){
			return 0;
		}
		DynamicObject bidChangeObj = parentView.getModel().getDataEntity();
		QFilter projectFilter=new QFilter("project", "=", bidChangeObj.getLong("project.id"));
		projectFilter.and("packagename", "in", "ByItem");
		DynamicObject packageObj = BusinessDataServiceHelper.loadSingle("src_packagef7", "id",
				new QFilter[] {projectFilter});
		return packageObj == null ? 0 : PdsCommonUtils.object2Long(packageObj.getPkValue());
	}
	
	/**
	 * 判断进行招标的项目是否为多标段
	 */
	private boolean isMultipackage() {
		IFormView parentView = SrcBidChangeUtil.getParentView(getView());
		if (parentView == null)
			return false;
		DynamicObject bidChangeObj = parentView.getModel().getDataEntity();
		if (bidChangeObj.getBoolean("project.ismultipackage")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes rows whose supplier is null or has id 0, using the iterator so removal is safe
	 * during the walk. It then refreshes the view and returns how many rows were kept. For
	 * example, 4 rows with 1 empty gives 3.
	 */
	private int deleteInvalidRows() {
		int index = 0;
		DynamicObjectCollection rows = ((AbstractFormDataModel) getModel()).getDataEntity(true).getDynamicObjectCollection("entrysupplier");
		if ((rows == null) || (rows.size() == 0)) {
			return index;
		}
		Iterator<DynamicObject> ite = rows.iterator();
		while (ite.hasNext()) {
			DynamicObject obj = ite.next();
			if ((obj.getDynamicObject("supplier") == null) || (obj.getLong("supplier.id") == 0)) {
				ite.remove();
				continue;
			}
			index++;
		}
		getView().updateView();
		return index;
	}
	
	/**
	 * The other methods treat a positive result as the supplier role. Zero means the parent bill
	 * has no supplier.
	 */
	private long getSupplierId() {
		DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
		return SrmCommonUtil.getPkValue(dataEntity.getDynamicObject("supplier"));
	}
}
