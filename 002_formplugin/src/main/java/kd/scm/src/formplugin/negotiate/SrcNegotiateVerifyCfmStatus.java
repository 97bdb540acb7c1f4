/*
 * Refuses to add a negotiation when SrcNegotiateUtil.checkCfmStatus reports that the project's
 * quotes are locked. In that case it marks the context as failed with a message; otherwise it
 * leaves the context as it was.
 */
package kd.scm.src.formplugin.negotiate;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcNegotiateVerifyCfmStatus implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.verifyCfmStatus(context);
    }

    /**
     * 检查项目报价是否已锁定
     */
    protected void verifyCfmStatus(ExtPluginContext context) {
        if (SrcNegotiateUtil.checkCfmStatus(context.getProjectId())) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("报价已锁定,不允许添加议价", "SrcNegotiateVerifyCfmStatus_0", "scm-src-formplugin", new Object[0]));
        }
    }
}
