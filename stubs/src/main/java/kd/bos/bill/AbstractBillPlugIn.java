// Stand-in for the platform: base of bill form plug-ins (the hooks are those of form plug-ins).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
