/*
 * Decides whether a retender change may go ahead for the project on the change bill. It checks, in
 * turn, for a src_decision record found by the project's key with a bill status at or above
 * submitted, then the project's source type, then its opening type and opening status. Each
 * failing check sets success to false and returns at once, so only the first failure is reported.
 * The last checks need the src_retender component data, and its isreturnbid flag picks which
 * opening-status rule applies.
 */
package kd.scm.src.common.change;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description 退回重新投标的项目状态及开标状态校验服务。
 */
public class SrcRetenderOpenStatusValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();

        // A missing project fails with no message, unlike every other failure here.
        DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            result.setSuccess(false);
            return result;
        }
        //判断本项目的定标单据是否已经提交或者已经审核
        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(projectObj));
        // Matches records whose key equals the project's key and whose billstatus compares at or
        // above the submitted value, so both submitted and later states are caught; any match
        // blocks the retender.
        qfilter.and("billstatus", ">=", BillStatusEnum.SUBMIT.getVal());
        if (QueryServiceHelper.exists("src_decision", qfilter.toArray())) {
            result.setSuccess(false);
            // 本项目定标单已提交或已审核，不允许退回重新投标。
            String message = ResManager.loadKDString("本项目定标单已提交或已审核，不允许退回重新投标。",
                    "SrcRetenderOpenStatusValidator_4", "scm-src-common", new Object[0]);
            result.setMessage(message);
            return result;
        }

        //判断寻源方式为招标/自主招标/定向招标/比选。
        Set<String> sourceTypeSet = PdsCommonUtils.buildSet(new String[]{SourceTypeEnums.BID.getValue(), SourceTypeEnums.BID2.getValue(),
                SourceTypeEnums.BID3.getValue(), SourceTypeEnums.BID4.getValue()});
        // The number is read through the sourcetype reference; a type outside the four bid-style
        // types in the set is rejected.
        String sourcetype = projectObj.getString("sourcetype.number");
        if (!sourceTypeSet.contains(sourcetype)) {
            result.setSuccess(false);
            String message = ResManager.loadKDString("寻源方式必须为“招标/自主招标/定向招标/比选”，才允许退回重新投标。",
                    "SrcRetenderOpenStatusValidator_5", "scm-src-common", new Object[0]);
            result.setMessage(message);
            return result;
        }

        // Without the src_retender component, the checks above are the only ones applied and the
        // result is returned as constructed.
        DynamicObject compObj = getCompObj(validateEvent, "src_retender");
        if (null == compObj) {
            return result;
        }
        //退回投标场合
        if (compObj.getBoolean("isreturnbid")) {
            // Return-bid mode accepts any of three opened states: technical opened, business
            // opened or fully opened; a project not yet opened fails here.
            String openStatus = projectObj.getString("openstatus");
            if (!BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus)
                    && !BidOpenStatusEnums.BIZOPEN.getValue().equals(openStatus)
                    && !BidOpenStatusEnums.OPEN.getValue().equals(openStatus)) {
                // 已开技术标/已开商务标/已开标，才允许退回重新投标。
                String message = ResManager.loadKDString("已开技术标/已开商务标/已开标，才允许退回重新投标。",
                        "SrcRetenderOpenStatusValidator_3", "scm-src-common", new Object[0]);
                result.setMessage(message);
                result.setSuccess(false);
            }
            // Return-bid mode ends here whether or not the status passed, so the opening-type rule
            // below never applies to it.
            return result;
        }
        //退回重新投标场合
        String opentype = projectObj.getString("opentype");
        // In re-bid mode the opening type must be "2", which the message ties to opening technical
        // bids before business bids.
        if (!"2".equals(opentype)) {
            result.setSuccess(false);
            // 开标顺序为先开技术后开商务，才允许退回重新投标
            String message = ResManager.loadKDString("开标顺序为先开技术后开商务，才允许退回重新投标。",
                    "SrcRetenderOpenStatusValidator_1", "scm-src-common", new Object[0]);
            result.setMessage(message);
            return result;
        }
        String openstatus = projectObj.getString("openstatus");
        // Only the technical-opened state passes, so a project whose business bids are open, or
        // which is fully open, is refused in this mode.
        if (!BidOpenStatusEnums.TECOPEN.getValue().equals(openstatus)) {
            result.setSuccess(false);
            // 已开技术标、未开商务标，才允许退回重新投标。
            String message = ResManager.loadKDString("已开技术标、未开商务标，才允许退回重新投标。",
                    "SrcRetenderOpenStatusValidator_2", "scm-src-common", new Object[0]);
            result.setMessage(message);
            return result;
        }
        return result;
    }
}
