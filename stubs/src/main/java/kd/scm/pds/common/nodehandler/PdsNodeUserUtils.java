// Stand-in for the sibling library: the users who handle a project's current node (pds_nodeuser rows:
// project, biznode, user).
package kd.scm.pds.common.nodehandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsNodeUserUtils {

    /** The users of the bill's current node in row order; null when there are none. */
    public static List<DynamicObject> getNodeUserList(DynamicObject billObj) {
        QFilter filter = new QFilter("project.id", "=", billObj.getPkValue()).and("biznode.id", "=", billObj.getLong("currentnode.id"));
        List<DynamicObject> users = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("pds_nodeuser", "user", new QFilter[] {filter})) {
            users.add(row.getDynamicObject("user"));
        }
        return users.isEmpty() ? null : users;
    }
}
