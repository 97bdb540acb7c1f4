/*
 * Reads the isautopublish flow parameter for the project's sourcing type and project, with false
 * when it is not set. When it is true, the bidpublish and viepublish buttons are hidden.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 批量发标按钮是否可见：寻源流程自动发标（isautopublish）时，投标单、报价单已由系统生成，隐藏批量发标按钮
 */
public class SrcBatchPublishButtonVisible implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject projectObj = context.getProjectObj();
        boolean isAutoPublish = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype")), "isautopublish", false, projectObj.getPkValue()));
        // The buttons are only ever hidden, never shown, so when the parameter is false or not set
        // they keep the visibility the form gave them.
        if (isAutoPublish) {
            context.getView().setVisible(false, "bidpublish", "viepublish");
        }
    }
}
