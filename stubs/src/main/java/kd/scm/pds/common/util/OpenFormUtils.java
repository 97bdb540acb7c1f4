// Stand-in for the sibling library: opens a dynamic form or a bill form from a view (showForm with
// its parameter: form id, show type, custom params, close callback; for a bill also pk and status; for a
// list also its filter).
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtils {

    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        show(view, new FormShowParameter(), formId, showType, params, closeCallBack);
    }

    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        show(view, parameter, formId, showType, params, closeCallBack);
    }

    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getListFilterParameter().setFilter(filter);
        show(view, parameter, formId, showType, params, closeCallBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack closeCallBack) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }
}
