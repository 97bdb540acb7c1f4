// Stand-in for the sibling library: attachments of bills. An attachment row (fbasedataid, a
// bd_attachment) is temporary while its attachment is not stored; converting stores it. Files in a
// bill's attachment panel are bos_attachment rows (fbilltype, finterid, fattachmentpanel, fattachmentname).
package kd.scm.pds.common.attach;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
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

    /** The files in the panel of the bills of the entity that the filter selects: name, bill id, panel. */
    public static List<Map<String, Object>> getBillAttachment(String entityName, QFilter filter, String panelKey) {
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entityName, "id", new QFilter[] {filter})) {
            billIds.add(bill.getPkValue());
        }
        QFilter attachFilter = new QFilter("fbilltype", "=", entityName).and("finterid", "in", billIds)
                .and("fattachmentpanel", "=", panelKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "id,finterid,fattachmentname", new QFilter[] {attachFilter})) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.getPkValue());
            attachment.put("billid", row.get("finterid"));
            attachment.put("name", row.getString("fattachmentname"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Sorts the attachments by the text of the key. */
    public static void sortAttachment(List<Map<String, Object>> attachments, String key) {
        attachments.sort(Comparator.comparing(attachment -> String.valueOf(attachment.get(key))));
    }

    /** Labels every attachment with the type. */
    public static void setAttachmentType(List<Map<String, Object>> attachments, String type) {
        for (Map<String, Object> attachment : attachments) {
            attachment.put("type", type);
        }
    }

    /** Copies the files of the source bills (ids) onto the target bill, same panels and names. */
    public static void cloneAttachments(String sourceEntity, Set<String> sourceIds, String targetEntity, DynamicObject targetObj, Object panelKey) {
        List<Long> ids = new ArrayList<>();
        sourceIds.forEach(id -> ids.add(Long.valueOf(id)));
        QFilter filter = new QFilter("fbilltype", "=", sourceEntity).and("finterid", "in", ids);
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "fattachmentpanel,fattachmentname", new QFilter[] {filter})) {
            DynamicObject copy = new DynamicObject("bos_attachment");
            copy.set("fbilltype", targetEntity);
            copy.set("finterid", targetObj.getPkValue());
            copy.set("fattachmentpanel", row.get("fattachmentpanel"));
            copy.set("fattachmentname", row.get("fattachmentname"));
            SaveServiceHelper.save(new DynamicObject[] {copy});
        }
    }
}
