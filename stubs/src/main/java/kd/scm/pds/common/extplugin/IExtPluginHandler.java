// Stand-in for the sibling library: a handler registered under an extension point name; ExtPluginFactory runs it on a context.
package kd.scm.pds.common.extplugin;

import java.io.Serializable;

public interface IExtPluginHandler extends Serializable {

    void process(ExtPluginContext context);
}
