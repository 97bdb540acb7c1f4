// Stand-in for the sibling library: show parameters of a dynamic form or a bill form (form id, custom
// params, close callback, show type; a bill also its pk and status).
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Both builders share fill, which leaves custom params and the close callback unset when they are
 * null. The bill status maps across by enum constant name.
 */
public class BillFormUtil {

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType) {
        return fill(new FormShowParameter(), formId, params, closeCallBack, showType);
    }

    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status, Object pkId,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = fill(new BillShowParameter(), formId, params, closeCallBack, showType);
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        parameter.setPkId(pkId);
        return parameter;
    }

    private static <T extends FormShowParameter> T fill(T parameter, String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }
}
