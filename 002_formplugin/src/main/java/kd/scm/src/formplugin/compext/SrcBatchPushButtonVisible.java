package kd.scm.src.formplugin.compext;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * Extension point of the bid-opening supplier form (SrcBidOpenTenderEdit): a handler registered under
 * this interface's simple name decides whether the batch push buttons of the bid-opening supplier form are visible. Nothing in the tree implements it.
 */
public interface SrcBatchPushButtonVisible extends IExtPluginHandler {
}
