/*
 * Blocks submission of a sourcing project until its bid packages are technically opened and,
 * unless the process template has a scorer-task node, technically assessed. Both checks are
 * existence queries on src_bidopenpackage keyed by the project id. The first failure writes a
 * message into the shared SrcValidatorData and stops.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * SRM-SRC 技术标开标及评标校验器
 */
public class SrcBidAssesTecOpenValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L ;

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject billObj = validatorData.getBillObj();
		long projectId = SrmCommonUtil.getPkValue(billObj);
		// 有未开标的标段，不允许提交
		if(isExistsNotTecOpen(projectId)){
			validatorData.setMessage(ResManager.loadKDString("还有未开标的标段，请全部开标后再提交。","SrcBidAssesTecOpenValidator_0","scm-src-opplugin"));
			validatorData.setSucced(false);
			return;
		}
		// 存在评分任务节点时，不校验评标
		if (SrcBidCompTplUtil.hasNode(billObj, "src_scorertask")) {
			return;
		}
		// 有未评标的标段，不允许提交
		if(isExistsNotTecAccess(projectId)){
			// A non-empty name of unfinished scorers gives the more specific message; otherwise
			// the generic one is used.
			String scorerName = SrcBidAssessUtils.getUnFinishScorer(projectId);
			if(StringUtils.isNotEmpty(scorerName)){
				validatorData.setMessage(String.format(ResManager.loadKDString("%1$s评标中，请全部评标后再提交。",
						"SrcBidAssesTecOpenValidator_2", "scm-src-opplugin"), scorerName));
			}else {
				validatorData.setMessage(ResManager.loadKDString("还有未评标的标段，请全部评标后再提交。",
						"SrcBidAssesTecOpenValidator_1","scm-src-opplugin"));
			}
			validatorData.setSucced(false);
		}
	}

	/**
	 * 是否存在未技术开标的标段
	 */
	private boolean isExistsNotTecOpen(long projectId){
		QFilter filters = new QFilter("billid", QCP.equals, projectId);
		// Packages whose istecopen flag is '0' count as not opened, and one such row is enough to
		// fail.
		filters = filters.and("istecopen", QCP.equals, '0');
		return QueryServiceHelper.exists("src_bidopenpackage",filters.toArray());
	}

	/**
	 * 是否存在未技术评标的标段
	 */
	private boolean isExistsNotTecAccess(long projectId){
		QFilter qfilter = new QFilter("billid", QCP.equals, projectId);
		qfilter.and(new QFilter("istecassess", QCP.equals, '0'));
		// 只校验有效标段
		qfilter.and("id", "in", SrcPurListUtil.getValidPackageIds(projectId));
		return QueryServiceHelper.exists("src_bidopenpackage",qfilter.toArray());
	}
}
