/*
 * Checks the fee configuration of a sourcing project and fails the validation with a message when
 * charging is required but its data is incomplete. It runs only when the project's template
 * includes the src_paymanage_cfg component and a record of that entity exists under the project's
 * primary key. The fee way read from that record picks the path. A null value or C020701 ends the
 * check; otherwise suppliers and the fee item are checked, then the amounts, either on the record
 * itself (C020702) or per package row (C020703). Each failure sets the message and marks the data
 * as not succeeded.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 收费管理
 */
public class SrcPaymanageCfgValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Exits silently at each missing precondition, so a project without the fee component, without
     * a fee record or with no chargeable fee way passes.
     */
    @Override
    public void validate(SrcValidatorData validatorData) {
        long projectId = SrmCommonUtil.getPkValue(validatorData.getBillObj());
        List<String> compKeys = TemplateUtil.getCompKeyList(validatorData.getBillObj());
        if (!compKeys.contains("src_paymanage_cfg")) {
            return;
        }
        // The fee record is loaded with the project's primary key itself, not found by a query.
        DynamicObject feeCfgObj = BusinessDataServiceHelper.loadSingle(projectId, "src_paymanage_cfg");
        if (null == feeCfgObj) {
            return;
        }
        String feeway = feeCfgObj.getString("feeway.number");
        if (null == feeway || "C020701".equals(feeway)) {
            return;
        }
        long sourceFlowId = SrmCommonUtil.getPkValue(validatorData.getBillObj().getDynamicObject("srctype"));
        // The flow's isautopublish extended parameter defaults to false. Unless the flow turns it
        // on, src_supplierinvite must hold at least one row for this project with isinvite true.
        boolean isAutoPublish = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isautopublish", false, SrmCommonUtil.getPkValue(validatorData.getBillObj())));
        if (!isAutoPublish) {
            QFilter supplierFilter = new QFilter("billid", "=", projectId);
            supplierFilter.and("isinvite", "=", Boolean.TRUE);
            if (!QueryServiceHelper.exists("src_supplierinvite", supplierFilter.toArray())) {
                validatorData.setMessage(ResManager.loadKDString("当前项目需要收费，但未邀请供应商",
                        "SrcPaymanageCfgValidator_7", "scm-src-opplugin"));
                validatorData.setSucced(false);
                return;
            }
        }
        // feeitem.id holds the fee item's id as text and is compared below with the two fixed ids.
        // feeItem reads the whole reference as a string and only decides whether any item was
        // entered.
        String feeitem = feeCfgObj.getString("feeitem.id");
        String feeItem = feeCfgObj.getString("feeitem");
        if (null == feeItem || feeItem.trim().length() == 0) {
            validatorData.setMessage(ResManager.loadKDString("当前项目需要收费，但未录入收费项",
                    "SrcPaymanageCfgValidator_0", "scm-src-opplugin"));
            validatorData.setSucced(false);
            return;
        }
        // An amount counts as entered only when it is greater than zero, so zero fails the same
        // way as a missing value. The first id checks only docamount, the second only feeamount,
        // and any other item needs both.
        if ("C020702".equals(feeway)) {//全包收费
            if ("775219867547625472".equals(feeitem)) {//标书费
                if (feeCfgObj.getBigDecimal("docamount").compareTo(BigDecimal.ZERO) <= 0) {
                    validatorData.setMessage(ResManager.loadKDString("当前收费项为标书费，但未录入标书费",
                            "SrcPaymanageCfgValidator_1", "scm-src-opplugin"));
                    validatorData.setSucced(false);
                }
            } else if ("775220031326809088".equals(feeitem)) {//投标保证金
                if (feeCfgObj.getBigDecimal("feeamount").compareTo(BigDecimal.ZERO) <= 0) {
                    validatorData.setMessage(ResManager.loadKDString("当前收费项为投标保证金，但未录入投标保证金",
                            "SrcPaymanageCfgValidator_2", "scm-src-opplugin"));
                    validatorData.setSucced(false);
                }
            } else {
                // Either amount at zero or below is enough to fail; for example, feeamount 500
                // with docamount 0 fails.
                if (feeCfgObj.getBigDecimal("feeamount").compareTo(BigDecimal.ZERO) <= 0 ||
                        feeCfgObj.getBigDecimal("docamount").compareTo(BigDecimal.ZERO) <= 0) {
                    validatorData.setMessage(ResManager.loadKDString("当前收费项为标书费+投标保证金，但未录入标书费及投标保证金",
                            "SrcPaymanageCfgValidator_3", "scm-src-opplugin"));
                    validatorData.setSucced(false);
                }
            }
        } else if ("C020703".equals(feeway)) {//分包收费
            DynamicObjectCollection rows = feeCfgObj.getDynamicObjectCollection("entrypackage");
            // Without package rows nothing is checked and the validation passes.
            if (rows == null || rows.size() <= 0) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            // Every row is checked against the same project-level fee item, using the package
            // fields packdocamount and packfeeamount. Each failing row adds a line naming its
            // package, so all failing packages are reported together instead of stopping at the
            // first.
            for (DynamicObject row : rows) {
                if ("775219867547625472".equals(feeitem)) {//标书费
                    if (row.getBigDecimal("packdocamount").compareTo(BigDecimal.ZERO) <= 0) {
                        sb.append(String.format(ResManager.loadKDString("%s的收费项为标书费，但未录入标书费;",
                                "SrcPaymanageCfgValidator_11", "scm-src-opplugin"), row.getString("package.packagename")));
                        sb.append("\n");
                    }
                } else if ("775220031326809088".equals(feeitem)) {//投标保证金
                    if (row.getBigDecimal("packfeeamount").compareTo(BigDecimal.ZERO) <= 0) {
                        sb.append(String.format(ResManager.loadKDString("%s的收费项为投标保证金，但未录入投标保证金;",
                                "SrcPaymanageCfgValidator_12", "scm-src-opplugin"), row.getString("package.packagename")));
                        sb.append("\n");
                    }
                } else {
                    if (row.getBigDecimal("packfeeamount").compareTo(BigDecimal.ZERO) <= 0 ||
                            row.getBigDecimal("packdocamount").compareTo(BigDecimal.ZERO) <= 0) {
                        sb.append(String.format(ResManager.loadKDString("%s的收费项为标书费+投标保证金，但未录入标书费及投标保证金;",
                                "SrcPaymanageCfgValidator_13", "scm-src-opplugin"), row.getString("package.packagename")));
                        sb.append("\n");
                    }
                }
            }
            // The message is all collected lines joined together, ending with a newline.
            if (sb.length() > 0) {
                validatorData.setMessage(sb.toString());
                validatorData.setSucced(false);
            }
        }
    }
}
