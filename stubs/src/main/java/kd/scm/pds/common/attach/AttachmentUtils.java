// Stand-in for the sibling library: attachments of bills. An attachment row (fbasedataid, a
// bd_attachment) is temporary while its attachment is not stored; converting stores it.
package kd.scm.pds.common.attach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentUtils {

    public static void convertTempAttachments(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment != null && !QueryServiceHelper.exists("bd_attachment", attachment.getPkValue())) {
                attachment.set("id", 0L);
                SaveServiceHelper.save(new DynamicObject[] {attachment});
            }
        }
    }
}
