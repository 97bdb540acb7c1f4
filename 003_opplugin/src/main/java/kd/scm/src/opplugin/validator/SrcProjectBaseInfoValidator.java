/*
 * Checks the base-info component of a sourcing project against the project header. It first passes
 * the bill to PdsCommonUtils.saveDynamicObjects, then loads the src_project record with the same
 * primary key and compares the two. The checks run in a fixed order and stop at the first failure,
 * so only one message is set at a time. They cover the open type against the flow's nodes, then
 * four header fields, then the negotiation scheme when the flow requires negotiation control.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 基本信息
 */
public class SrcProjectBaseInfoValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        PdsCommonUtils.saveDynamicObjects(billObj);
        // projectObj is read after the save call, so the header values in billObj are compared
        // with what that record holds at this point, and the flow nodes are looked up on it.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_project");
        // Open type 2 is allowed only when the project has both the src_bidassess and src_compare
        // nodes; missing either one fails.
        if ("2".equals(billObj.getString("opentype")) && (
                !SrcBidCompTplUtil.hasNode(projectObj, "src_bidassess")
                || !SrcBidCompTplUtil.hasNode(projectObj, "src_compare"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术后开商务”。",
                    "SrcProjectBaseInfoValidator_0", "scm-src-opplugin"));
            return;
        }

        // 表头的管理方式、价格录入方式、决标方式、招标方式须与基本信息组件一致
        if (!billObj.getString("managetype").equals(projectObj.getString("managetype"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("寻源项目表头的管理方式与基本信息组件不一致，请重新选择。",
                    "SrcProjectBaseInfoValidator_1", "scm-src-opplugin"));
            return;
        }
        if (!billObj.getString("taxtype").equals(projectObj.getString("taxtype"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("寻源项目表头的价格录入方式与基本信息组件不一致，请重新选择。",
                    "SrcProjectBaseInfoValidator_2", "scm-src-opplugin"));
            return;
        }
        if (!billObj.getString("decisiontype").equals(projectObj.getString("decisiontype"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("寻源项目表头的决标方式与基本信息组件不一致，请重新选择。",
                    "SrcProjectBaseInfoValidator_3", "scm-src-opplugin"));
            return;
        }
        if (!billObj.getString("tendertype").equals(projectObj.getString("tendertype"))) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("寻源项目表头的招标方式与基本信息组件不一致，请重新选择。",
                    "SrcProjectBaseInfoValidator_4", "scm-src-opplugin"));
            return;
        }
        //是否需要启用议价管控
        long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
        // The flow is taken from the reloaded project's srctype. Its isNeedNegotiateControl
        // extended parameter defaults to false, so the scheme check below applies only when the
        // flow turns it on.
        boolean isNeedNegotiateControl = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
                "isNeedNegotiateControl", false, SrmCommonUtil.getPkValue(projectObj)));
        if (isNeedNegotiateControl) {
            //选议价管控方案
            if (null == billObj.get("negscheme")) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("本流程需要进行议价管控，请选择议价管控方案。",
                        "SrcProjectBaseInfoValidator_5", "scm-src-opplugin"));
                return;
            }
        }
    }
}
