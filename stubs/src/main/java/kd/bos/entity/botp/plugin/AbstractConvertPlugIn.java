// Stand-in for the platform: base of a conversion (push) plug-in; the host sets the target type.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** Stand-in internals: the host names the target entity. */
    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    /** After the target objects are built from the source; nothing by default. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
