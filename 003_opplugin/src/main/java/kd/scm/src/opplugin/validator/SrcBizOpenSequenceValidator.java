/*
 * Blocks the "bizopen" operation on a bill whose opentype is "2" until the related src_bidassess
 * record shows the technical bid both opened and audited. validate checks the operation key and
 * then the bill's opentype. It then reads billstatus and openstatus from src_bidassess, looked up
 * by the bill's own primary key. A failure sets a localized message and marks the context
 * unsuccessful; a pass leaves the context untouched.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 商务开标开标顺序校验器
 * 
 */

public class SrcBizOpenSequenceValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String operateKey = context.getOperation();
        // Any other operation, including a null key, passes without further checks.
        if (Objects.isNull(operateKey) || !"bizopen".equals(operateKey)) {
            return;
        }
        DynamicObject bill = context.getBillObj();
        // 开标顺序为先开技术标后开商务标
        if (!"2".equals(bill.getString("opentype"))) {
            return;
        }
        // The assessment record is looked up with the same id as the bill being validated.
        DynamicObject assessObj = QueryServiceHelper.queryOne("src_bidassess", "billstatus,openstatus",
                new QFilter[] { new QFilter("id", "=", SrmCommonUtil.getPkValue(bill)) });
        if (BidOpenStatusEnums.NOOPEN.getValue().equals(assessObj.getString("openstatus"))) {
            context.setMessage(String.format(ResManager.loadKDString("该项目为先开技术标后开商务标，且当前未开技术标，不允许开商务标。",
                    "SrcBizOpenSequenceValidator_0", "scm-src-opplugin", new Object[] {})));
            context.setSucced(false);
            // Returning here keeps a single message: the audit check runs only once the technical
            // bid is no longer in the not-opened state.
            return;
        }
        // An opened technical bid must also be audited.
        if (!BillStatusEnum.AUDIT.getVal().equals(assessObj.getString("billstatus"))) {
            context.setMessage(String.format(ResManager.loadKDString("该项目为先开技术标后开商务标，且当前开技术标未审核，不允许开商务标。",
                    "SrcBizOpenSequenceValidator_1", "scm-src-opplugin", new Object[] {})));
            context.setSucced(false);
        }
    }
}
