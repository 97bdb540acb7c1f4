/*
 * Withdraws a supplier's reply. It finds every bill of the current bill's entity type that has the
 * same responder and source bill id. On each of those, it clears the reply content, responder,
 * reply time and source bill id, then saves them. After saving, it deletes the attachments in the
 * "replyattach" panel that belong to those bills.
 */
package kd.scm.src.common.question.reply;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.reply.ISrcQuestionUnReplyHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @desc 供应商 撤回
 *
 */
public class SrcQuestionUnReplyHandler implements ISrcQuestionUnReplyHandler {

	private static final long serialVersionUID = 1L;

	public void process(PdsQuestionContext context) {
		// 撤回处理操作
		unReplyHandle(context);
	}
	
	/**
	 * 撤回处理操作
	 * @param context
	 */
	protected void unReplyHandle(PdsQuestionContext context) {
		// 回复人
		long responderId = context.getBillObj().getLong("responder.id");
		// 来源单id
		long srcbillId = context.getBillObj().getLong("srcbillid");
		
		// A zero id means the field is empty. Without both values there is nothing to match, so
		// nothing is changed.
		if(responderId == 0 || srcbillId == 0) {
			return ;
		}
		
		QFilter qfilters = new QFilter("responder", "=", responderId);
		qfilters.and("srcbillid", "=", srcbillId);
		String selectFields = "replycontent,responder,replytime,srcbillid";
		// Only the four reply fields are loaded, which is all the loop below writes.
		DynamicObject[] objs = BusinessDataServiceHelper.load(context.getBillObj().getDataEntityType().getName(), 
				selectFields, qfilters.toArray());
		
		if(objs.length == 0) {
			return ;
		}
		
		for (DynamicObject obj : objs) {
			obj.set("replycontent", null);
			obj.set("responder", null);
			obj.set("replytime", null);
			// srcbillid is cleared along with the reply, so after saving these bills no longer
			// match this filter.
			obj.set("srcbillid", null);
		}
		
		// The bills are saved before the attachments are deleted. The ids used for the attachment
		// filter come from the same loaded objects.
		PdsCommonUtils.saveDynamicObjects(objs);
		
		// 清空回复相关附件
		// 选中的单据Id集合
		Set<String> billIds = Arrays.asList(objs).stream().map(e -> e.getString("id")).collect(Collectors.toSet());
		// The filter matches attachments by bill id, by panel "replyattach" and by bill type equal
		// to this entity's name. Attachments in other panels are kept.
		QFilter attachFilters = new QFilter("finterid","in",billIds);
		attachFilters.and("fattachmentpanel","=","replyattach");
		attachFilters.and("fbilltype","=",context.getBillObj().getDataEntityType().getName());
		DeleteServiceHelper.delete("bos_attachment", attachFilters.toArray());
	}

}
