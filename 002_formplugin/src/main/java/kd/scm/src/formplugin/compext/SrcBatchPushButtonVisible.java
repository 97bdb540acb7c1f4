/*
 * Reads the ismanualscoretask flow parameter for the parent bill's sourcing type, with false when
 * it is not set. Unless it is true, the aptpush, aptpush2 and bidpush buttons are hidden.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 批量下达按钮是否可见：开标单据的寻源流程未设置手工下达评分任务（ismanualscoretask）时，评分任务在开标后自动下达，隐藏批量下达按钮
 */
public class SrcBatchPushButtonVisible implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // The parameter comes from the parent view's bill, so this handler needs a page opened
        // from a parent page.
        DynamicObject billObj = context.getView().getParentView().getModel().getDataEntity();
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype")), "ismanualscoretask", false, billObj.getPkValue()));
        // A parameter that is not set counts as false, so the push buttons are hidden by default
        // and shown only where manual pushing is switched on.
        if (!isManualScoreTask) {
            context.getView().setVisible(false, "aptpush", "aptpush2", "bidpush");
        }
    }
}
