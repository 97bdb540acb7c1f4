/*
 * Refuses to start a negotiation when SrcNegotiateUtil.checkCompeteIsEnd returns true for the
 * project. The message then says multi-round bidding has already been started; on false the
 * context is left unchanged.
 */
package kd.scm.src.formplugin.negotiate;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcNegotiateVerifyCompeteEnd implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.verifyCompeteEnd(context);
    }

    protected void verifyCompeteEnd(ExtPluginContext context) {
        if (SrcNegotiateUtil.checkCompeteIsEnd(context.getProjectId())) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("已发起多轮竞价，请勿重复发起议价", "SrcNegotiateVerifyCompeteEnd_0", "scm-src-formplugin", new Object[0]));
        }
    }
}
