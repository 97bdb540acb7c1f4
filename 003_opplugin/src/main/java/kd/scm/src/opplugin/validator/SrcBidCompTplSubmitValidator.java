/*
 * Validates submission of each sourcing-process record. Ended projects are refused. Otherwise, the
 * unhandled upstream node returned by SrcBidCompTplUtil is named in an error asking the user to
 * audit it first.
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
 * @Description 寻源流程提交校验
 */
public class SrcBidCompTplSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			if (Objects.equals(SrcBizStatusEnum.ENDED.getVal(), data.getString("bizstatus"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("项目已终止，不允许提交",
						"SrcBidCompTplSubmitValidator_0", "scm-src-opplugin"));
			}else {
				// 校验上游节点审核
				DynamicObject unHandledNode = SrcBidCompTplUtil.getUnHandledParentNode(data);
				// Only the single node returned is reported for each record.
				if (null != unHandledNode) {
					String nodeKey = null;
					// Nodes from a sub-entry carry their form key in subbizobject and other rows
					// in bizobject. The key then resolves to entity metadata whose display name
					// fills the message.
					if (unHandledNode.getDataEntityType() instanceof SubEntryType) {
						nodeKey = unHandledNode.getString("subbizobject");
					}else {
						nodeKey = unHandledNode.getString("bizobject");
					}
					MainEntityType type = MetadataServiceHelper.getDataEntityType(nodeKey);
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请先审核上游‘%1$s’节点，否则无法提交。",
							"SrcBidCompTplSubmitValidator_1", "scm-src-opplugin"),type.getDisplayName()));
				}
			}
		}
	}
}
