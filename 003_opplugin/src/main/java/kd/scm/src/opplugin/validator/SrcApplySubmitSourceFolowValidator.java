/*
 * For sourcing applications that will push a project start, requires a sourcing flow and a
 * purchasing organisation on every entry row. getOnPreparePropertys names the fields that validate
 * reads. There is no early return between the two checks, so the organisation check runs even when
 * srctype2 is missing.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcApplySubmitSourceFolowValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Lists the fields validate reads, including entryentity.entryorg for the per-row organisation
     * check.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("isproject");
        propertys.add("sourcetype2");
        propertys.add("srctype2");
        propertys.add("entryentity");
        propertys.add("entryentity.entryorg");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        // Only the exact value "0" skips the checks. A null isproject fails equals and is
        // validated like a project.
        if ("0".equals(srcValidatorData.getBillObj().getString("isproject"))) {
            return;
        }
        if (null == srcValidatorData.getBillObj().get("srctype2")) {
            srcValidatorData.setMessage(ResManager.loadKDString("该寻源申请审核后将下推项目启动，寻源流程不允许为空。",
                    "SrcApplySubmitSourceFolowValidator_0", "scm-src-opplugin"));
            srcValidatorData.setSucced(false);
        }
        DynamicObjectCollection rows = srcValidatorData.getBillObj().getDynamicObjectCollection("entryentity");
        // An entry whose entryorg.id is 0 counts as having no organisation. An empty entry
        // collection passes this check.
        if (rows.stream().anyMatch(e -> e.getLong("entryorg.id") == 0)) {
            srcValidatorData.setMessage(ResManager.loadKDString("该寻源申请审核后将下推项目启动，申请信息的采购组织不允许为空。",
                    "SrcApplySubmitSourceFolowValidator_1", "scm-src-opplugin"));
            srcValidatorData.setSucced(false);
        }

    }

}
