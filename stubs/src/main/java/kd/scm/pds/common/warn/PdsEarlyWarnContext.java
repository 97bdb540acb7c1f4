// Stand-in for the sibling library: the object an early warning is about and the message built for it.
package kd.scm.pds.common.warn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;

public class PdsEarlyWarnContext {

    private DynamicObject dynamicObject;
    private EarlyWarnMessageInfo messageInfo;

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public EarlyWarnMessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(EarlyWarnMessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }
}
