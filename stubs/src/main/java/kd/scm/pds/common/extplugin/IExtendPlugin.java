// Stand-in for the sibling library: marks a class the platform's metadata binds as an extension of a
// bill's push (contract validators and close callbacks).
package kd.scm.pds.common.extplugin;

public interface IExtendPlugin {
}
