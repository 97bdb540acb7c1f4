package kd.scm.src.formplugin.compext;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * Extension point of the bid-opening supplier form (SrcBidOpenTenderEdit): a handler registered under
 * this interface's simple name pushes the scoring tasks of the selected suppliers (aptpush, aptpush2, bidpush). Nothing in the tree implements it.
 */
public interface SrcBatchPushScoreTask extends IExtPluginHandler {
}
