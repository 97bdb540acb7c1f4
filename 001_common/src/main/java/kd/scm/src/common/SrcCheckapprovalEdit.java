/*
 * Opens the srm_checkapprove page as a modal dialog just before the checkapproval operation runs,
 * passing the current bill's id as sourceBillId. Every other operation key passes through
 * untouched.
 */
package kd.scm.src.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 审批检查插件：打开审批检查页面
 */
public class SrcCheckapprovalEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        Map<String, Object> paramMap = new HashMap<>(16);
        switch (key) {
            case "checkapproval":
                // toString is called directly on the value, so the model must already hold an id
                // before this operation runs.
                String modelId = this.getModel().getValue("id").toString();
                paramMap.put("sourceBillId", modelId);
                OpenFormUtils.openDynamicPage(this.getView(), "srm_checkapprove", ShowType.Modal, paramMap, null);
                break;
            default:
                break;
        }
    }


}
