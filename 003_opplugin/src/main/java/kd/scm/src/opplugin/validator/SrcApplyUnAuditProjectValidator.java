/*
 * Refuses to unaudit a project-bound sourcing application while a src_project row still references
 * it with a bizstatus other than "D" or "E". Applications whose isproject is "0" are not checked.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcApplyUnAuditProjectValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("isproject");
        propertys.add("sourcetype2");
        propertys.add("srctype2");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        if ("0".equals(validatorData.getBillObj().getString("isproject"))) {
            return;
        }
        // Matches project rows by their srcapply reference to this application's primary key.
        QFilter qfilter = new QFilter("srcapply", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        // Projects in status "D" or "E" do not block the unaudit.
        qfilter.and("bizstatus", "not in", PdsCommonUtils.buildSet("D", "E"));
        if (QueryServiceHelper.exists("src_project", qfilter.toArray())) {
            validatorData.setMessage(ResManager.loadKDString("该寻源申请已下推项目启动，不允许反审核。请删除对应的项目启动后再反审核。",
                    "SrcApplyUnAuditProjectValidator_0", "scm-src-opplugin"));
            validatorData.setSucced(false);
        }
    }

}
