/*
 * Validates a supplier-invalidation change before it is submitted. It requires a project on the
 * change object. It takes the invalidation component data from the event params, or from the
 * change object's component data when params is null. It then confirms that an invite record
 * exists for the project and checks the entry rows. Each failed check sets a localized message and
 * returns with success still false; only when every check passes is success set to true.
 */
package kd.scm.src.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * @Description 校验供应商废标处理数据
 */
public class SrcSupplierInvalidValidate implements IDataValidateService {
    private static final long serialVersionUID = 1L;
    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // Success starts as false, so each early return reports failure without setting it again.
        result.setSuccess(false);
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不允许为空","SrcSupplierInvalidValidate_0","scm-src-common",new Object[0]));
            return result;
        }
        DynamicObject invalidDataObj = null;
        Map<String,Object> params = validateEvent.getParams();
        // A non-null params map without a DynamicObject under "src_supplierinvalid" leaves the
        // data null and leads to the save-first message. The template lookup runs only when params
        // is null.
        if (null != params) {
            Object invalidObj = params.get("src_supplierinvalid");
            if (null != invalidObj && invalidObj instanceof DynamicObject) {
                invalidDataObj = (DynamicObject)invalidObj;
            }
        }
        else {
            invalidDataObj = TemplateUtil.getCompData(bidChangeObj,"src_supplierinvalid");
        }
        if (null == invalidDataObj) {
            result.setMessage(ResManager.loadKDString("请确认已【保存】数据，如未保存数据，将无法提交成功","SrcSupplierInvalidValidate_1","scm-src-common",new Object[0]));
            return result;
        }
        // The invite query matches billid against the project's primary key. No matching
        // src_supplierinvite row means the project has not been issued, so the change is rejected.
        QFilter qfilter = new QFilter("billid", "=", projectObj.getPkValue());
        if (!QueryServiceHelper.exists("src_supplierinvite", qfilter.toArray())) {
            result.setMessage(ResManager.loadKDString("该项目未发标，请直接修改供应商，无需进行供应商废标处理。","SrcSupplierInvalidValidate_2","scm-src-common",new Object[0]));
            return result;
        }
        DynamicObjectCollection rows = invalidDataObj.getDynamicObjectCollection("entryentity");
        // Any row with a blank supplier fails here, before the discard-flag checks run.
        if (rows.stream().anyMatch(e -> StringUtils.isBlank(e.getString("supplier")))) {
            result.setMessage(ResManager.loadKDString("该项目的所有供应商均已被废标了，无需再进行废标处理。","SrcSupplierInvalidValidate_3","scm-src-common",new Object[0]));
            return result;
        }
        // At least one row must be flagged isdiscard, so an empty entry collection also fails at
        // this point.
        if (!rows.stream().anyMatch(e -> e.getBoolean("isdiscard"))) {
            result.setMessage(ResManager.loadKDString("您没有设置废标供应商，请设置后再提交。","SrcSupplierInvalidValidate_4","scm-src-common",new Object[0]));
            return result;
        }
        // Every flagged row needs a non-blank reason, while unflagged rows may leave it blank.
        if (rows.stream().anyMatch(e -> e.getBoolean("isdiscard") && StringUtils.isBlank(e.getString("reason")))) {
            result.setMessage(ResManager.loadKDString("废标供应商的废标原因不能为空，请填写废标原因后再提交。","SrcSupplierInvalidValidate_5","scm-src-common",new Object[0]));
            return result;
        }
        result.setSuccess(true);
        return result;
    }
}
