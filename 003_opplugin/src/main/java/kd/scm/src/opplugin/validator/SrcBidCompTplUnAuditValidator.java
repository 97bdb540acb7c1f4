/*
 * Adds at most one error per bill being unaudited. The error is either the ended-project message
 * or, when SrcBidCompTplUtil.getHandledChildNode finds a downstream node that is already handled,
 * a message naming that node's entity display name. A bill with neither condition passes.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 寻源流程反审核校验
 */
public class SrcBidCompTplUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		// An ended project gets only the ended error. The downstream-node check runs only for
		// projects that have not ended.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			// Objects.equals keeps a null bizstatus from throwing, and such a bill counts as not
			// ended.
			if (Objects.equals(SrcBizStatusEnum.ENDED.getVal(), data.getString("bizstatus"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("项目已终止，不允许反审核",
						"SrcBidCompTplUnAuditValidator_0", "scm-src-opplugin"));
			} else {
				// 校验下游节点反审核
				DynamicObject handledNode = SrcBidCompTplUtil.getHandledChildNode(data);
				if (null != handledNode) {
					// A sub-flow node keeps its entity key in subbizobject and a main-flow node
					// keeps it in bizobject, the same fields SrcBidCompTplUpdatePlan matches on.
					String nodeKey = handledNode.getDataEntityType() instanceof SubEntryType
							? handledNode.getString("subbizobject") : handledNode.getString("bizobject");
					// The key is resolved to its entity type only to put the display name into the
					// message's %1$s placeholder.
					MainEntityType type = MetadataServiceHelper.getDataEntityType(nodeKey);
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请先反审核下游‘%1$s’节点，否则无法反审核。",
							"SrcBidCompTplUnAuditValidator_1", "scm-src-opplugin"), type.getDisplayName()));
				}
			}
		}
	}
}
