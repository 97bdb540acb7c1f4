/*
 * Guards unaudit of a demand bill: multi-scene bills and bills with a blank parentid pass at once,
 * while a bill that has a src_preproject sourced from it in a bizstatus other than D or E is
 * rejected. When the check passes, parentid is cleared and the bill is saved, so this validator
 * also writes data.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcDemandUnAuditValidatorPreProject implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Returns ismultiscene, srctype2 and parentid as the properties to prepare; validate reads the
     * first and the last.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("ismultiscene");
        propertys.add("srctype2");
        propertys.add("parentid");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();

        if (billObj.getBoolean("ismultiscene")) {
            //多场景需求清单，可以做为项目反审核
            return;
        }
        String parentId = billObj.getString("parentid");
        if (StringUtils.isBlank(parentId)) {
            //非下推，无需校验
            return;
        }

        // The source field of the preproject is matched against this bill's primary key.
        QFilter qfilter = new QFilter("source", "=", SrmCommonUtil.getPkValue(billObj));
        // Preprojects in bizstatus D or E are excluded, so only those in other states block the
        // unaudit.
        qfilter.and("bizstatus", "not in", PdsCommonUtils.buildSet("D", "E"));
        if (QueryServiceHelper.exists("src_preproject", qfilter.toArray())) {
            validatorData.setMessage(ResManager.loadKDString("已下推寻源立项，不允许反审核。请先删除对应的寻源项目后再反审核。",
                    "SrcDemandUnAuditValidatorPreProject_0", "scm-src-opplugin", new Object[0]));
            validatorData.setSucced(false);
            return;
        }

        //清除来源单号
        billObj.set("parentid", null);
        PdsCommonUtils.saveDynamicObjects(billObj);
    }


}
