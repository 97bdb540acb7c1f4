/*
 * Prepares the business-query context for a project. process first may swap the target entity id,
 * then sets the query filter for that entity, then resets the component-key set. This order
 * matters because getQFilter reads the entity id that getSpecialEntityName may have just replaced.
 * Most entities are filtered by one key field equal to a bill id. A few entities get compound
 * filters that are built in place and return early.
 */
package kd.scm.src.common.bizurge;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 业务查询插件初始化
 */
public class SrcBusinessQueryInit implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * 处理扩展事件
	 *
	 * @param context 扩展事件的上下文
	 */
	@Override
	public void process(ExtPluginContext context) {
		// 特殊业务查询对象处理
		getSpecialEntityName(context);
		// 业务查询对象Qfilter处理
		getQFilter(context);
		// 无查询表单筛选条件
		getNoFilterEntitySet(context);
	}

	/**
	 * The filter is chosen from the target entity id. Cases that return set their own filter; the
	 * rest fall through to the single keyField = billId filter at the end.
	 */
	public void getQFilter(ExtPluginContext context) {
		String entityName = context.getEntityId();
		// This is the primary key of the current bill. For src_evaluatetask it is matched against
		// supplier, not project.
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		String keyField = null;
		long billId = 0;
		switch (entityName) {
			case "src_evaluatetask":
				QFilter evaluateFilter = new QFilter("supplier", "=", projectId);
				evaluateFilter.and("bizstatus", "in", PdsCommonUtils.buildSet("D", "E"));
				context.setQfilters(evaluateFilter);
				return;
			case "src_supplierpurlist":
				QFilter filters = new QFilter("project", "=", projectId);
				// The condition supplier > 0 keeps only rows that have a supplier set.
				filters.and("supplier", ">", 0);
				context.setQfilters(filters);
				return;
			case "src_project":
				keyField = "source";
				// For src_project, the key is the bill's source, read from source.id rather than
				// from the bill's own id.
				billId = context.getBillObj().getLong("source.id");
				break;
			case "sou_notice":
				keyField = "srcbillid";
				billId = projectId;
				break;
			case "src_scoretask":
				QFilter scorefilter = new QFilter("project", "=", projectId).and("bizstatus", "in", PdsCommonUtils.buildSet("D", "E"));
				// The basetype condition depends on the current bill's own entity type. It is 4
				// for src_aptitudeaudit, 7 for src_aptitudeaudit2, and any type except 4 and 7
				// otherwise.
				switch (context.getBillObj().getDataEntityType().getName()) {
					case "src_aptitudeaudit":
						scorefilter.and("basetype", "=", "4");
						break;
					case "src_aptitudeaudit2":
						scorefilter.and("basetype", "=", "7");
						break;
					default:
						scorefilter.and("basetype", "!=", "4").and("basetype", "!=", "7");
						break;
				}
				context.setQfilters(scorefilter);
				return;
			case "pds_referencequery":
				QFilter qfilter=new QFilter("status","=","C").and("enable","=","1");
				// This limits results to references bound to the current bill type's business node
				// and to the current user.
				qfilter.and(ExtFilterUtils.getMultiBaseDataFilter("biznode",ExtFilterUtils.getBizNodeId(context.getBillObj().getDataEntityType().getName())));
				qfilter.and(ExtFilterUtils.getMultiBaseDataFilter("bizuser", RequestContext.get().getCurrUserId()));
				context.setQfilters(qfilter);
				return;
			case "src_bidassess_log":
				keyField = "projectf7";
				billId = projectId;
				break;
			case "src_expertpunish":
			case "src_experttrain":
			case "src_expertleave":
			case "src_expertattend":
			case "src_expertaward":
			case "src_expertwork":
			case "src_expertchgquery":
				keyField = "expert";
				billId = projectId;
				break;
			default:
				keyField = "project";
				billId = projectId;
				break;
		}
		// A zero billId, such as a src_project bill with no source, sets a null filter instead of
		// matching id 0.
		if (null != keyField && billId != 0) {
			context.setQfilters(new QFilter(keyField, "=", billId));
		} else {
			context.setQfilters(null);
		}
	}

	/**
	 * Only src_costdetailanaly is redirected, to its entry-level analysis entity; every other id
	 * is left unchanged.
	 */
	public void getSpecialEntityName(ExtPluginContext context) {
		String entityName = context.getEntityId();
		switch (entityName) {
			case "src_costdetailanaly":
				context.setEntityId("src_costdetailentryanaly");
				break;
			default:
				break;
		}
	}

	public void getNoFilterEntitySet(ExtPluginContext context) {
		// An empty set is always assigned, which replaces any keys already on the context.
		Set<String> entitySet = new HashSet<String>(1);
		context.setCompKeys(entitySet);
	}
}
