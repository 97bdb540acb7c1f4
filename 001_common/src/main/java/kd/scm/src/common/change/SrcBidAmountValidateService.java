/*
 * Change validation that allows a change only when the change bill's project exists and the
 * src_project record with the same bill number has billstatus "C". Any other status, or a missing
 * project, rejects the change.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

public class SrcBidAmountValidateService implements IDataValidateService {

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        DynamicObject projectObj = (DynamicObject) validateEvent.getObj().get("project");
        if (null == projectObj) {
            result.setSuccess(false); //不允许单据转变更业务
            return result;
        }
        String billno = projectObj.getString("billno");
        // The project is queried again by bill number instead of being read from the referenced
        // object, so the status checked is the one stored on src_project.
        DynamicObject purlistObject = QueryServiceHelper.queryOne("src_project",
                "id,billno,billstatus", new QFilter[]{new QFilter("billno", "=", billno)});
        String purBillStatus = purlistObject.getString("billstatus");
        if ("C".equals(purBillStatus)) {
            result.setSuccess(true); // 允许单据转变更业务
        } else {
            result.setSuccess(false); //不允许单据转变更业务
        }
        return result;
    }
}
