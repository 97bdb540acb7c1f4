// Stand-in for the sibling library: notes about the scorers of a scoring-configuration row (its package and
// index type); the conflict-of-interest clarification notice to a project's members: the member rows
// (bidder, bizrole) of the project's component compKey (component data shares the project's id) each get
// a src_memberclarify row (project, bizrole, bidder) unless they have one; a member row takes the
// user's phone and email.
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrcClarifyUtils {

    /** "package/index type" of the row, each part when the row has it; "" for neither. */
    public static String getScorerNote(DynamicObject cfgRow) {
        StringBuilder note = new StringBuilder();
        if (cfgRow.getDynamicObject("package") != null) {
            note.append(cfgRow.getString("package.packagename"));
        }
        if (cfgRow.getDynamicObject("indextype") != null) {
            note.append(note.length() == 0 ? "" : "/").append(cfgRow.getString("indextype.name"));
        }
        return note.toString();
    }

    /** Notifies the members; gives succed (someone was notified) and message. */
    public static Map<String, Object> notifyAllMember(IFormView view, long projectId, String compKey) {
        int count = 0;
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(projectId, compKey);
        if (comp != null) {
            for (DynamicObject member : comp.getDynamicObjectCollection("entryentity")) {
                QFilter filter = new QFilter("project", "=", projectId).and("bidder", "=", member.getLong("bidder.id"));
                if (member.getDynamicObject("bidder") == null || QueryServiceHelper.exists("src_memberclarify", filter.toArray())) {
                    continue;
                }
                DynamicObject clarify = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
                clarify.set("project", projectId);
                clarify.set("bizrole", member.get("bizrole"));
                clarify.set("bidder", member.get("bidder"));
                SaveServiceHelper.save(new DynamicObject[] {clarify});
                count++;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", count > 0);
        result.put("message", count > 0 ? "已通知" + count + "人" : "没有需要通知的人员");
        return result;
    }

    public static void setUserInfo(DynamicObject memberRow, long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            memberRow.set("phone", user.get("phone"));
            memberRow.set("email", user.get("email"));
        }
    }
}
