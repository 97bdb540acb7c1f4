/*
 * Form plugin for sourcing project comparison bills that reacts to toolbar clicks, operations and
 * one confirmation box. beforeItemClick guards or redirects clicks. It refuses the bid summary
 * while a bid-open package of this bill still has its business part unopened, and refuses audit
 * while negotiation bills lack a quoted bid opening. For other buttons it opens related lists. For
 * notify it cancels the click and shows a confirmation whose answer confirmCallBack handles under
 * the same callback id. beforeDoOperation and afterDoOperation open follow-up pages or refresh,
 * and every handler takes the project id from the current bill's primary key.
 */
package kd.scm.src.formplugin.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 * 寻源所有类型项目比较对象单据态和明细界面插件
 * 
 *
 */
public class SrcCompareEdit extends PdsBillCompTplEdit {
	
	/**
	 * Returns at once when an earlier handler already cancelled the click; setting cancel here
	 * stops the toolbar item's own operation, which is done for failed checks and for notify.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (evt.isCancel()) {
            return;
        }
		String key = evt.getItemKey();
		
		// 项目id 处理
		long projectId =  PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
		
		switch (key) {
		case "bar_bidsum":
			// With false the check is true when any bid-open package of this bill has isbizopen
			// '0', and then the summary is refused.
			boolean isAllOpenComm = this.checkIsAllOpenComm(projectId, false);
			if (isAllOpenComm) {
				this.getView().showTipNotification(
						ResManager.loadKDString("未开标,不允许操作。", "SrcCompareEdit_0", "scm-src-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// The page cache may hold, under src_compare_config, the page id of another view; that
			// view is saved before the click goes on.
			IPageCache cache = this.getPageCache();
			String pageId = cache.get("src_compare_config");
			if (null != pageId) {
				IFormView view = SessionManager.getCurrent().getView(pageId);
				view.invokeOperation("save");
			}
			break;
		
		case  "bar_negotiatesum":
			
			// Only a positive project id opens the negotiation bill list filtered by project.
			if(projectId > 0) {
				QFilter filter = new QFilter("project", "=", projectId);
				OpenFormUtils.openListPage(this.getView(), "src_negotiatebill", ShowType.MainNewTabPage, null,filter, null);
			}
			break;
		case "viewnegbill":
			//商务议价
			final DynamicObject negBill = SrcNegotiateUtil.getNegBillObj(getModel().getDataEntity(), false);
			
			if (null != negBill) {
				OpenFormUtil.openBillPage(this.getView(), "src_negotiatebill",negBill.getPkValue(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null,null);
				
			} else {
				this.getView().showMessage(ResManager.loadKDString("请先添加议价单。", "SrcCompareEdit_2", "scm-src-formplugin",
						new Object[0]));
				evt.setCancel(true);
			}
			break;
		case "bar_audit":
			//判断该项目是否存在未议标开标的议价单
			DynamicObjectCollection purlistCols = QueryServiceHelper.query("src_negotiatebill",
					"id,project.id,isquotebidopen",
					new QFilter[] { new QFilter("project.id", "=", projectId)
							.and("isquotebidopen", "=", "0")});
			if(purlistCols.size() > 0){
				this.getView().showTipNotification(ResManager.loadKDString("该项目存在未议标开标的议价单,不允许提交", "SrcCompareEdit_1", "scm-src-formplugin",
						new Object[0]));
				evt.setCancel(true);
				return;
			}
			
			break;
			
		case "notify": 
			// 将通知相关人员进行利益关系澄清，是否继续？
			this.getView().showConfirm(ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？",  "SrcCompareEdit_3", "scm-src-formplugin", new Object[0]), 
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("notify"));
			// Nothing is notified now; the work runs in confirmCallBack under callback id notify.
			evt.setCancel(true);
			break;
			
       case "todotask": 
				// Unlike bar_negotiatesum, this list opens without checking that the project id is
				// positive.
				QFilter   qFilter = new QFilter("project", "=", projectId);
				OpenFormUtils.openListPage(this.getView(), "src_memberclarify", ShowType.MainNewTabPage, null,
						qFilter, null);
			break;
			
		default:
			break;
		}
	
	}
	
	/**
	 * 执行操作前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		
		// 项目id 处理
		long projectId =  PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
		
		AbstractOperate source = (AbstractOperate) evt.getSource();
		String opKey = source.getOperateKey();
		switch (opKey) {
		
		case "bidresult":
			SrcBidAssessUtils.openBidAssessResult(getView());
			break;
		 case "score": //议标（小组赋分）
			// With a positive id the scorer task list is filtered by id equal to the project id;
			// otherwise it opens unfiltered.
			if(projectId > 0){
				QFilter   qFilter = new QFilter("id", "=", projectId);
				OpenFormUtils.openListPage(this.getView(), "src_scorertask", ShowType.MainNewTabPage, null,
						qFilter, null);
				}
				else{
					OpenFormUtils.openListPage(this.getView(), "src_scorertask", ShowType.MainNewTabPage, null,
							null, null);
				
				}
			break;
			
			
		default:
			break;
		}
	
	}
	
	
	/**
	 * 执行操作后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		String opKey = args.getOperateKey();
		OperationResult result = args.getOperationResult();
		// 项目id 处理
		long projectId =  PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());

		// Used only by scorehelper to pass the project id to the opened page.
		Map<String, Object> paramMap = new HashMap<>(4);
		switch (opKey) {
		
		case "compare":
			QFilter proFilter = new QFilter("project", "=", projectId);
			// The analysis tool list is filtered by project and gets its show parameters from
			// SrcAnalyFacade for the same project.
			OpenFormUtils.openListPage(this.getView(), "src_analysetool", ShowType.MainNewTabPage, SrcAnalyFacade.getFormShowPara(projectId),
					proFilter, null);
			
			break;
		
		case "answer": 
			// 该项目的答疑单
			PdsQuestionFacade.openQuestionList(this.getView(), this.getModel(), "src_question",true);
			break;
		case "save":
		case "submit": 
			//手动打分操作明细后更新企业综合分
			if (this.getModel().getDataEntity().getBoolean("ismanualscore")) {
				// Only bills marked ismanualscore recompute the composite score for this entity
				// and project, and the refresh then reloads the new values into the view.
				SrcBidOpenFacade.synthCalculate(this.getView().getEntityId(), projectId);
				this.getView().invokeOperation("refresh");
			}
			break;
		case "recalculate": //重新计算
			this.getView().invokeOperation("refresh");
			break;
		case "scorehelper":
			//操作成功后才打开打分助手页面
			if(!result.isSuccess()){
				// A failed scorehelper operation returns before any page opens.
				return;
			}
			// The project key is added only for a positive id, so the assistant can open without
			// it.
			if (projectId > 0) {
				paramMap.put("project", projectId);
			}
			OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap, null);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * 检查开标包状态：ischeckTecassess为true时存在技术或商务已开标的包返回true，否则存在商务未开标的包返回true
	 * @param projectId
	 * @param ischeckTecassess
	 * @return
	 */
	private boolean checkIsAllOpenComm(long projectId ,boolean ischeckTecassess) {
		boolean result = false;
		
		long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
		// Packages are matched by billid against the current bill's primary key.
		QFilter filters = new QFilter("billid", "=", billId);
		if (ischeckTecassess) {
			// Example: with true, a package with istecopen '1' and isbizopen '0' matches, so the
			// result is true.
			filters = filters.and(new QFilter("istecopen", "=", '1').or("isbizopen", "=", '1'));
		} else {
			// Example: with false, a package with isbizopen '0' matches; if every package of the
			// bill has isbizopen '1', exists returns false.
			filters = filters.and(new QFilter("isbizopen", "=", '0'));
		}
		result = QueryServiceHelper.exists("src_bidopenpackage", filters.toArray());

		return result;
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		
		switch (key) 
		{
		
		case "notify":
			{
				// Any answer other than Yes ends the callback without notifying.
				if (evt.getResult() != MessageBoxResult.Yes) {
					break;
				}
				
				long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
				// A project id of 0 stops the notification.
				if(projectId == 0) {
					break;
				}
				
				// The returned map's succed flag chooses between a success notice followed by a
				// refresh and a tip notice; both show its message text.
				Map<String, Object> notifyMap =SrcClarifyUtils.notifyAllMember(this.getView(),projectId, "src_project_man") ;
				boolean succed = (Boolean) notifyMap.get("succed");
				if (succed) {
					this.getView().showSuccessNotification(notifyMap.get("message").toString());
					this.getView().invokeOperation("refresh");
				}else {
					this.getView().showTipNotification(notifyMap.get("message").toString());
				}
				
			}
		   break;
		
		default:
				break;
		}
		
		
		
	}

	
}
