// Stand-in for the sibling library: the extension point of supplier filter schemes; its simple name
// is the filter entity whose rows give a scheme's match fields.
package kd.scm.pds.common.supplierscheme;

public interface ISupplierScheme {
}
