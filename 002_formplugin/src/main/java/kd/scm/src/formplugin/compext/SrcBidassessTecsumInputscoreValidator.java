/*
 * Cancels the pending operation when offline scoring applies and no row in entryentity has a
 * positive offline score. The offline check is delegated to the SrcBidassessTecsumOfflineValidator
 * instance obtained from the plugin factory, and cancellation goes through the context's
 * before-operation event arguments.
 */
package kd.scm.src.formplugin.compext;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 线下评分时，评估得分(线下)不能都为0
 *
 */
public class SrcBidassessTecsumInputscoreValidator implements IExtPluginHandler{
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        verifyInputscoreEmpty(context);
    }
    
    protected void verifyInputscoreEmpty(ExtPluginContext context) {
        if (!isOfflineScore(context.getView())) {
            return;
        }
        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("entryentity");
        boolean isSucced = false;
        for (DynamicObject row : rows) {
            // One row scoring above zero is enough to pass. Example: scores 0, 0 and 3.5 pass,
            // while 0, 0 and 0 cancel the operation; negative scores count the same as zero.
            if (row.getBigDecimal("inputscore").compareTo(BigDecimal.ZERO) > 0) {
                isSucced = true;
                break;
            }
        }
        if (!isSucced) {
            // The cancel message is set together with the cancel flag, so the user sees the reason
            // when the operation stops.
            context.getBeforeDoOperationEventArgs().setCancelMessage(ResManager.loadKDString("线下评分时，评估得分(线下) 不能都为0", 
                    "SrcBidassessTecsumInputscoreValidator_2", "scm-src-formplugin", new Object[0]));
            context.getBeforeDoOperationEventArgs().setCancel(true);
            return;
        }
    }

    /**
     * 是否线下评分
     */
    private boolean isOfflineScore(IFormView view) {
        // The cast requires the factory to return that validator type for this simple class name.
        SrcBidassessTecsumOfflineValidator validator = (SrcBidassessTecsumOfflineValidator) ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle(SrcBidassessTecsumOfflineValidator.class.getSimpleName(), null);
        return validator.isOfflineScore(view);
    }
}
