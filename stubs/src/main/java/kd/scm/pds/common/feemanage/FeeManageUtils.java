// Stand-in for the sibling library: the fees of a project. Each invited supplier (src_supplierinvite
// rows of the project) owes the project's tender fee (tenderfee) once: an unpaid src_payment.
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

public class FeeManageUtils {

    public static void createPaymentEntry(Object projectId) {
        long id = PdsCommonUtils.object2Long(projectId);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "src_project");
        BigDecimal fee = project.getBigDecimal("tenderfee");
        if (fee.signum() <= 0) {
            return;
        }
        for (DynamicObject invite : BusinessDataServiceHelper.load("src_supplierinvite", "supplier", new QFilter("billid", "=", id).toArray())) {
            QFilter owed = new QFilter("project", "=", id).and("supplier.id", "=", invite.getLong("supplier.id"));
            if (invite.getDynamicObject("supplier") == null || QueryServiceHelper.exists("src_payment", owed.toArray())) {
                continue;
            }
            DynamicObject payment = BusinessDataServiceHelper.newDynamicObject("src_payment");
            payment.set("project", project);
            payment.set("supplier", invite.getDynamicObject("supplier"));
            payment.set("amount", fee);
            payment.set("paystatus", "A");
            SaveServiceHelper.save(new DynamicObject[] {payment});
        }
    }
}
