// Stand-in for the sibling library: business partners of suppliers (bd_supplier.bizpartner) and their
// users (bos_bizpartneruser rows: bizpartner, user, isadmin, enable).
package kd.scm.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    /** The business partner id of the supplier, 0 when it has none. */
    public static long getBizPartnerBySupplier(long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner.id", new QFilter[] {new QFilter("id", "=", supplierId)});
        return row == null ? 0L : row.getLong("bizpartner.id");
    }

    /** The enabled administrator users of the partners. */
    public static Collection<Long> getEnableAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        QFilter filter = new QFilter("bizpartner.id", "in", bizPartnerIds).and("isadmin", "=", true).and("enable", "=", true);
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "user.id", new QFilter[] {filter})) {
            userIds.add(row.getLong("user.id"));
        }
        return userIds;
    }
}
