// Stand-in for the sibling library: the sort order configured under a code (pds_orderby: number, orderby).
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsOrderByUtils {

    public static String getOrderByString(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("pds_orderby", "orderby", new QFilter("number", "=", number).toArray());
        return row == null ? "" : row.getString("orderby");
    }
}
