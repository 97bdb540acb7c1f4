// Stand-in for the sibling library: attachments of bills. An attachment row (fbasedataid, a
// bd_attachment) is temporary while its attachment is not stored; converting stores it. Files in a
// bill's attachment panel are bos_attachment rows; a panel's uploaded file (a map) is temporary while flagged temp (fbilltype, finterid, fattachmentpanel, fattachmentname).
// An attachment field of an entry row holds attachments (a bd_attachment, or a row whose fbasedataid is
// one); its name field gets their names, comma separated. Cloning a bill's panel files stores copies for
// the target bill (finterid its id, 0 while it is not saved).
package kd.scm.pds.common.attach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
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

    /** Uploaded panel files (maps) are temporary (temp true) until converted to stored files. */
    public static void convertTempAttachments(List<Map<String, Object>> attachments) {
        attachments.forEach(attachment -> attachment.remove("temp"));
    }

    /** The file name of the row's bid attachment (bidattach → packfilename). */
    public static void setAttachFileName(IFormView view, int index) {
        setAttachFileName(view, "packfilename", "bidattach", index);
    }

    public static void setAttachFileName(IFormView view, String nameField, String attachField, int index) {
        Object value = view.getModel().getValue(attachField, index);
        Collection<?> attachments = value instanceof Collection ? (Collection<?>) value
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        List<String> names = new ArrayList<>();
        for (Object item : attachments) {
            DynamicObject attachment = (DynamicObject) item;
            DynamicObject file = attachment.getDynamicObject("fbasedataid");
            names.add((file == null ? attachment : file).getString("name"));
        }
        view.getModel().setValue(nameField, names.isEmpty() ? null : String.join(",", names), index);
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

    /** Copies the panel files (of the panel, or all when null) of the source bills to the target bill. */
    public static void cloneAttachments(String srcEntity, Set<String> srcBillIds, String targetEntity, DynamicObject target, String panelKey) {
        List<Long> billIds = new ArrayList<>();
        srcBillIds.forEach(id -> billIds.add(Long.valueOf(id)));
        QFilter filter = new QFilter("fbilltype", "=", srcEntity).and("finterid", "in", billIds);
        if (panelKey != null) {
            filter.and("fattachmentpanel", "=", panelKey);
        }
        for (DynamicObject file : QueryServiceHelper.query("bos_attachment", "fattachmentpanel,fattachmentname", new QFilter[] {filter})) {
            DynamicObject copy = new DynamicObject("bos_attachment");
            copy.set("fbilltype", targetEntity);
            copy.set("finterid", target.getPkValue());
            copy.set("fattachmentpanel", file.get("fattachmentpanel"));
            copy.set("fattachmentname", file.get("fattachmentname"));
            SaveServiceHelper.save(new DynamicObject[] {copy});
        }
    }

    /** The files of the bill in the panels of the form (formId: the bill's own or an attachment form): name, bill id, panel. */
    public static List<Map<String, Object>> getAttachments(IFormView view, long billId, String formId) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "=", billId);
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "id,finterid,fattachmentname,fattachmentpanel", new QFilter[] {filter})) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.getPkValue());
            attachment.put("billid", row.get("finterid"));
            attachment.put("name", row.getString("fattachmentname"));
            attachment.put("panel", row.getString("fattachmentpanel"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** The files archived for the bill: those in the panels of the view's own form. */
    public static List<Map<String, Object>> getAttachmentsByArchiveScheme(IFormView view, DynamicObject billObj) {
        return getAttachments(view, billObj.getLong("id"), view.getEntityId());
    }

    /** Copies an attachment to the file service's temporary storage; here the file service holds it already: its path is the URL. */
    public static String uploadTempFile(String url, String name, Object extra) {
        return url;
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
}
