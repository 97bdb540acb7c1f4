/*
 * Form plugin for the inquiry-and-compare project bill that fills defaults on load, reacts to
 * field changes and guards the project-over button. beforeBindData sets a fixed sourcing type and
 * a default template only when they are empty, then clears the changed flag. The project-over
 * click is cancelled and replaced by a Yes/No question, and confirmCallBack runs projectover only
 * on No. After calculate succeeds, the src_sell record with the same key is reloaded and saved
 * with isedited false.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;

import org.apache.commons.lang.StringUtils;

/**
 * 询比价项目单据界面插件
 * 
 *
 */
public class SrcCompareNetEdit extends PdsBillCompTplEdit {

	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// 默认寻源方式
		if (this.getModel().getValue("sourcetype") == null) {
			// The sourcing type is written as a fixed id string only when the field is empty.
			this.getModel().setValue("sourcetype", "802751420603347968");
		}
		
		if(null == this.getModel().getValue("template")) {
			// The default template is chosen for the COMPARE_NET business node.
			TemplateUtil.setDefaultTemplate(getModel(), PdsBizNodeEnums.COMPARE_NET.getValue());
		}
		
		// Resets the changed flag so that the defaults written above do not by themselves mark the
		// bill as edited.
		this.getModel().setDataChanged(false);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		final String fieldName = e.getProperty().getName();
		switch (fieldName) {
		case "bidattach":
			// Updates the attachment name for the current row of attachentry.
			AttachmentUtils.setAttachFileName(this.getView(), this.getModel().getEntryCurrentRowIndex("attachentry"));
			break;
		case "purdept": // 采购部门
		case "purgroup": // 采购组
			// A new purchase department or group clears source.
			this.getModel().setValue("source", null); // 采购专员
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if (StringUtils.equals("bar_projectover", evt.getItemKey())) {
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_projectover", this);
			this.getView().showConfirm(ResManager.loadKDString("是否已报销", "SrcCompareNetEdit_0", "scm-src-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBackListener);
			// Cancelling the click stops projectover from running now; it runs only from
			// confirmCallBack.
			evt.setCancel(true);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if(StringUtils.equals("bar_projectover", messageBoxClosedEvent.getCallBackId())) {
			// Answer No, meaning not reimbursed, runs projectover; Yes or any other result shows
			// that reimbursed projects cannot be terminated.
			if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
				this.getView().invokeOperation("projectover");
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("已报销的项目不允许终止", "SrcCompareNetEdit_1",
						"scm-src-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "calculate": {
			OperationResult result = args.getOperationResult();
			if(result.isSuccess()) {
				// The record is loaded as src_sell by the current key and saved with isedited
				// false only when calculate succeeded.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(
						this.getModel().getDataEntity().getPkValue(), "src_sell");
				obj.set("isedited", Boolean.FALSE);
				SaveServiceHelper.save(new DynamicObject[] {obj});
			}
			// The refresh runs whether or not calculate succeeded.
			this.getView().invokeOperation("refresh");
			break;
		}
		default:
			break;
		}
	}
}
