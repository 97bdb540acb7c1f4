package kd.scm.src.formplugin.compext;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * Extension point of the bid-opening supplier form (SrcBidOpenTenderEdit): a handler registered under
 * this interface's simple name saves the bid-opening suppliers' rows after the form is saved or submitted. Nothing in the tree implements it.
 */
public interface SrcTenderSupplierSaveEntryData extends IExtPluginHandler {
}
