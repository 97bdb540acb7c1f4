// Stand-in for the platform: the attachment service. A bill's panel files are bos_attachment objects
// (fbilltype, finterid, fattachmentpanel, fattachmentname, fcreator).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    /** The files of the bill's panel: uid, name, creator. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey, boolean withTemp) {
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pk)).and("fattachmentpanel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "id,fattachmentname,fcreator", filter.toArray(), "id")) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.getPkValue());
            attachment.put("name", row.getString("fattachmentname"));
            attachment.put("creator", row.getString("fcreator"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Stores the panel's files (those not stored yet: without uid) for the bill. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            if (attachment.get("uid") != null) {
                continue;
            }
            DynamicObject row = new DynamicObject("bos_attachment");
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pk));
            row.set("fattachmentpanel", attachKey);
            row.set("fattachmentname", attachment.get("name"));
            row.set("fcreator", attachment.get("creator"));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }
}
