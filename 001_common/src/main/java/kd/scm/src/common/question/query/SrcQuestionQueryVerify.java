/*
 * Validates a question form before save by reading values from the view's model. It checks that a
 * project is set, and that a package is set when the project's manage type is "2". It also checks
 * that the content is non-empty, and that supplier scope has rows when the origin is "1" on form
 * "src_query". Checks do not return early, so every check runs even after one fails. Each failing
 * check calls setMessage and sets success to false.
 */
package kd.scm.src.common.question.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;

public class SrcQuestionQueryVerify implements IPdsQuestionHandler{
	private static final long serialVersionUID = 1L;

	public void process(PdsQuestionContext context) {
		// 按钮点击事件前校验操作
		beforeSaveVerify(context);
	}

	/**
	 * 按钮点击事件前校验操作
	 * @param context
	 */
	protected void beforeSaveVerify(PdsQuestionContext context) {
		// 寻源项目不可为空
		Object project = context.getView().getModel().getValue("project");
		if (null == project) {
			context.setMessage(
					ResManager.loadKDString("寻源项目不能为空。", "SrcQuestionQueryVerify_3", "scm-src-common", new Object[0]));
			context.setSucced(false);
		}

		// 项目管理类型为2时校验标段
		String manageType = context.getView().getModel().getDataEntity().getString("project.managetype");
		if (StringUtils.equals("2", manageType)) {
			Object packageName = context.getView().getModel().getValue("package");
			if (null == packageName) {
				context.setMessage(ResManager.loadKDString("标段名称不能为空。", "SrcQuestionQueryVerify_4",
						"scm-src-common", new Object[0]));
				context.setSucced(false);
			}
		}

		// 内容不可为空
		String content = Objects.toString(context.getView().getModel().getValue("content"), "");
		if(StringUtils.isEmpty(content)){
			context.setMessage(ResManager.loadKDString("内容不能为空。", "SrcQuestionQueryVerify_5", "scm-src-common", new Object[0]));
			context.setSucced(false);
		}
		
		//来源为 1提问 且 单据为提问单 时，提问单 校验供应商范围。
		if(context.getOrigin().equals("1") && context.getView().getEntityId().equals("src_query")){
			DynamicObjectCollection rows = context.getView().getModel().getDataEntity().getDynamicObjectCollection("supplierscope");
			// An entry with no rows fails. Any row at all passes.
			if(rows.size() == 0){
				context.setMessage(ResManager.loadKDString("供应商范围不能为空。", "SrcQuestionQueryVerify_7", "scm-src-common", new Object[0]));
				context.setSucced(false);
			}
		}
	}

}
