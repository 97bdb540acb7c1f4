/*
 * Rejects auditing of any sourcing-process record whose bizstatus equals the ended status value,
 * adding one error per such entity. Every other entity passes untouched.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * @Description 寻源流程审核校验
 */
public class SrcBidCompTplAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			// Objects.equals lets a null bizstatus through as a non-match instead of failing.
			if (Objects.equals(SrcBizStatusEnum.ENDED.getVal(), data.getString("bizstatus"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("项目已终止，不允许审核",
						"SrcBidCompTplAuditValidator_0", "scm-src-opplugin"));
			}
		}
	}
}
