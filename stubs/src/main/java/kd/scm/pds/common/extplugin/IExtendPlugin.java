// Stand-in for the sibling library: marks a class the platform's metadata binds as an extension of a
// bill's push (contract validators and close callbacks); the push's close callback hands on to callBack.
package kd.scm.pds.common.extplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.ClosedCallBackEvent;

public interface IExtendPlugin {

    default void callBack(AbstractBillPlugIn plugIn, ClosedCallBackEvent event) {
    }
}
