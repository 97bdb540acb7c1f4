/*
 * Blocks un-audit of a negotiation bill in three cases, checked in order, where the first hit sets
 * its message and returns. The first case is an audited tnd_quotebill for the same project and
 * turns. The second is a set isquotebidopen flag. The third is a negotiatetype of "4" together
 * with an existing src_vie_turns record for the project and turns. If no case applies, the context
 * is left unchanged.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.enums.SrcProjectEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * description:议价单反审核校验器
 */
public class SrcNegotiateUnAuditValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        // Matching on both project and turns means only quotes of the bill's own round block
        // un-audit.
        QFilter filter = new QFilter("project", "=", negBillObj.getLong("project.id"));
        filter.and("turns", "=", negBillObj.getString("turns"));
        // Status is compared with SrcProjectEnum.AUDIT's code, so quote bills in other states do
        // not block.
        filter.and("billstatus", "=", SrcProjectEnum.AUDIT.getCode());
        if (QueryServiceHelper.exists("tnd_quotebill", filter.toArray())) {
            validatorData.setMessage(ResManager.loadKDString("此议价单供应商已报价，不允许反审核。",
                    "SrcNegotiateUnAuditValidator_1", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
            return;
        }
        boolean isquotebidopen = negBillObj.getBoolean("isquotebidopen");
        // 已开标的议价单不允许反审核
        if (isquotebidopen) {
            validatorData.setMessage(ResManager.loadKDString("此议价单已开标，不允许反审核。",
                    "SrcNegotiateUnAuditValidator_2", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
            return;
        }

        String negType = negBillObj.getString("negotiatetype");
        // 竞价类型的议价单，当前轮次竞价已存在时不允许反审核
        if (StringUtils.equals(negType, "4")) {
            // src_vie_turns rows are matched by billid against the project id, not against the
            // negotiation bill's own id.
            QFilter vieFilter = new QFilter("billid", "=", negBillObj.getLong("project.id"));
            vieFilter.and("turns", "=", negBillObj.getString("turns"));

            if (QueryServiceHelper.exists("src_vie_turns", vieFilter.toArray())) {
                validatorData
                        .setMessage(ResManager.loadKDString("竞价已启动，不允许反审核。", "SrcNegotiateUnAuditValidator_3", "scm-src-opplugin", new Object[0]));
                validatorData.setSucced(false);
                return;
            }
        }
    }

}
