/*
 * Refuses to start the next negotiation round when SrcNegotiateUtil.checkNegIsEnd, called with
 * true, returns true for the project. The message then says the current round has not ended; on
 * false the context is left unchanged.
 */
package kd.scm.src.formplugin.negotiate;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcNegotiateVerifyNegBillEnd implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.verifyNegBillEnd(context);
    }

    protected void verifyNegBillEnd(ExtPluginContext context) {
        if (SrcNegotiateUtil.checkNegIsEnd(context.getProjectId(), true)) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("本轮议标未结束，不能发起下一轮议价", "SrcNegotiateVerifyNegBillEnd_0", "scm-src-formplugin", new Object[0]));
        }
    }
}
