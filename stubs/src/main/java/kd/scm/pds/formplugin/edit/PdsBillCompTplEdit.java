// Stand-in for the sibling library: base of a bill whose template lays out component pages. The component
// pages are not embedded here (no page engine); the hooks are those of a bill plug-in.
package kd.scm.pds.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public class PdsBillCompTplEdit extends AbstractBillPlugIn {
}
