/*
 * Validates a change to a sourcing project's scheme and scorers by reloading the project and,
 * based on the template number of the change, checking whether the related review or bid-opening
 * documents have left the saved (draft) status. Each document check uses one shared filter: the
 * project's key plus a bill status other than the SAVE value. When a check blocks the change, the
 * message and success=false are set on the result. A missing project, an unlisted template number,
 * or documents still in saved status return the result with no message set.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcSchemeChgUtils;

public class SrcBidSchemeChgBillStatusValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // 寻源变更单
        DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            return result;
        }
        // Reloads the project by primary key so the node lookups and the key used in the filter
        // come from the stored src_project record, not the reference held on the change object.
        projectObj = BusinessDataServiceHelper.loadSingle(projectObj.getPkValue(), "src_project");
        Object templateObj = (DynamicObject) validateEvent.getObj().get("template");
        String templateNumber = SrcSchemeChgUtils.getTemplateNumber(templateObj);
        // The filter matches records whose id equals the project's key and whose billstatus is not
        // SAVE, so a match means the document has moved past draft.
        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(projectObj));
        qfilter.and("billstatus", "not in", BillStatusEnum.SAVE.getVal());
        switch (templateNumber) {
            case "SYS099":
                // 资质审查
                if (QueryServiceHelper.exists("src_aptitudeaudit", qfilter.toArray())) {
                    String msg = ResManager.loadKDString("该寻源项目的 资质审查 非暂存状态，不允许变更方案和评委。",
                        "SrcBidSchemeChgBillStatusValidator_5", "scm-src-common");
                    result.setMessage(msg);
                    result.setSuccess(false);
                }
                break;
            case "SYS100":
                // 资质后审
                if (QueryServiceHelper.exists("src_aptitudeaudit2", qfilter.toArray())) {
                    String msg = ResManager.loadKDString("该寻源项目的 资质后审 非暂存状态，不允许变更方案和评委。",
                        "SrcBidSchemeChgBillStatusValidator_6", "scm-src-common");
                    result.setMessage(msg);
                    result.setSuccess(false);
                }
                break;
            // For template SYS101, a scorer-task node, when present, decides alone: a non-draft
            // scorer task blocks the change, and otherwise the method returns at once without
            // checking the technical or business bid nodes.
            case "SYS101":
                // 开标与评标
                if (SrcBidCompTplUtil.hasNode(projectObj, "src_scorertask")) {
                    if (QueryServiceHelper.exists("src_scorertask", qfilter.toArray())) {
                        String msg = ResManager.loadKDString("该寻源项目的 开标与评标 非暂存状态，不允许变更方案和评委。",
                            "SrcBidSchemeChgBillStatusValidator_7", "scm-src-common");
                        result.setMessage(msg);
                        result.setSuccess(false);
                        break;
                    } else {
                        return result;
                    }
                }
                // Both "UnAudit" flags start true, so a node that is absent, or whose document is
                // still in draft, never blocks on its own.
                boolean hasTecNode = false;
                boolean hasBizNode = false;
                boolean isTecUnAudit = true;
                boolean isBizUnAudit = true;
                // 开技术标
                if (SrcBidCompTplUtil.hasNode(projectObj, "src_bidassess")) {
                    hasTecNode = true;
                    if (QueryServiceHelper.exists("src_bidassess", qfilter.toArray())) {
                        isTecUnAudit = false;
                    }
                }
                // 开商务标
                if (SrcBidCompTplUtil.hasNode(projectObj, "src_compare")) {
                    hasBizNode = true;
                    if (QueryServiceHelper.exists("src_compare", qfilter.toArray())) {
                        isBizUnAudit = false;
                    }
                }
                // With both nodes present, the change is blocked only when both documents are past
                // draft. For example, technical bid still in draft (isTecUnAudit true) and
                // business bid submitted (isBizUnAudit false) returns the result unchanged.
                if (hasTecNode && hasBizNode) {
                    if (isTecUnAudit || isBizUnAudit) {
                        return result;
                    } else {
                        String msg = ResManager.loadKDString("该寻源项目的 开技术标和开商务标 非暂存状态，不允许变更方案和评委。",
                            "SrcBidSchemeChgBillStatusValidator_8", "scm-src-common");
                        result.setMessage(msg);
                        result.setSuccess(false);
                        break;
                    }
                } else {
                    // With only one node present, that node decides. With neither node, control
                    // falls through to the break and the result is left unchanged.
                    if (hasTecNode) {
                        if (isTecUnAudit) {
                            return result;
                        } else {
                            String msg = ResManager.loadKDString("该寻源项目的 开技术标 非暂存状态，不允许变更方案和评委。",
                                "SrcBidSchemeChgBillStatusValidator_9", "scm-src-common");
                            result.setMessage(msg);
                            result.setSuccess(false);
                            break;
                        }
                    } else if (hasBizNode) {
                        if (isBizUnAudit) {
                            return result;
                        } else {
                            String msg = ResManager.loadKDString("该寻源项目的 开商务标 非暂存状态，不允许变更方案和评委。",
                                "SrcBidSchemeChgBillStatusValidator_10", "scm-src-common");
                            result.setMessage(msg);
                            result.setSuccess(false);
                            break;
                        }
                    }
                }
                break;
            // Template numbers other than SYS099, SYS100 and SYS101 impose no status check.
            default:
                return result;
        }
        return result;
    }

}
