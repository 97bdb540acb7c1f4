// Stand-in for the sibling library: whether the current user holds a permission item of an app on
// a bill's entity in the bill's org: a stored perm_userperm row with user, org, bizobj, permitem, app.
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckPermission4OrgUtils {

    public static boolean checkPermission4Org(String entityName, String billId, String permItemId, String appId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entityName);
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("org", "=", bill == null ? 0L : bill.getLong("org.id"));
        filter.and("bizobj", "=", entityName);
        filter.and("permitem", "=", permItemId);
        filter.and("app", "=", appId);
        return QueryServiceHelper.exists("perm_userperm", filter.toArray());
    }
}
