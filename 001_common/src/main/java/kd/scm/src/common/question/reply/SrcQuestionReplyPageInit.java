/*
 * Prepares the reply page from the bill ids passed in the view's custom parameters. When more than
 * one bill is selected, it hides the six fields that belong to a single question. For views opened
 * under app id "src", it then fills the multi-select field "supplierscope2" with the distinct
 * suppliers of the selected bills. Those bills must also belong to the current model's project.
 */
package kd.scm.src.common.question.reply;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;

/**
 * @desc 提问回复页面初始化
 *
 */
public class SrcQuestionReplyPageInit implements IPdsQuestionHandler{

	private static final long serialVersionUID = 1L;

	public void process(PdsQuestionContext context) {
		// 回复页面初始化
		replyPageInit(context);
	}
	
	/**
	 * 回复页面 初始化操作
	 * @param context
	 */
	protected void replyPageInit(PdsQuestionContext context) {
		// 获取页面初始化时 选中的单据集合
		List<Long> billIds = PdsQuestionUtils.getBillIdsFromCustomParamMap(context.getView());
		// With a single selection these fields stay visible. With two or more, questype, project,
		// package, content, supplier and bizpartner are all hidden.
		if(billIds.size()>1){
			// 问题类型
			context.getView().setVisible(false, new String[]{"questype"});
			// 寻源项目
			context.getView().setVisible(false, new String[]{"project"});
			// 标段名称
			context.getView().setVisible(false, new String[]{"package"});
			// 内容
			context.getView().setVisible(false, new String[]{"content"});
			// 供应商
			context.getView().setVisible(false, new String[]{"supplier"});
			// 商务伙伴
			context.getView().setVisible(false, new String[]{"bizpartner"});
		}
		// The supplier fill-in runs only when the view's form parameter reports app id "src".
		if (null != context.getView() && "src".equals(context.getView().getFormShowParameter().getAppId())) {
			//设置“供应商范围”拆分供应商后展示的供应商
			setSupplierScore(context, billIds);
		}
	}
	
	/**
	 * @Description 将供应商 设置到 多选基础资料可编辑字段
	 */
	protected void setSupplierScore(PdsQuestionContext context, List<Long> billIds) {
		// Matches rows whose id is among the selected ids and whose project equals the project on
		// the current model. Selected bills from another project are left out.
		QFilter questionFilter = new QFilter("project", "=", context.getView().getModel().getDataEntity().getLong("project.id"))
				.and("id", "in", billIds);
		// The query runs against the same entity as the open view and reads only each row's
		// supplier id.
		DynamicObjectCollection rows = QueryServiceHelper.query(context.getView().getEntityId(), "supplier.id", questionFilter.toArray());
		//拆分后的供应商对象
		Set<Long> suppleirIds = rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
		MultiBasedataUtils.setMultiBasedataForModel(context.getView().getModel(), suppleirIds, "supplierscope2");
	}


}
