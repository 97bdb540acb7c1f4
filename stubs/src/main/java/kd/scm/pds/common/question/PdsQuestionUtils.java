// Stand-in for the sibling library: the bills selected when a reply form was opened (custom parameter
// billids: a list or comma-separated ids).
package kd.scm.pds.common.question;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.stub.Values;

public class PdsQuestionUtils {

    public static List<Long> getBillIdsFromCustomParamMap(IFormView view) {
        Object param = view.getFormShowParameter().getCustomParam("billids");
        List<Long> billIds = new ArrayList<>();
        if (param instanceof Collection) {
            ((Collection<?>) param).forEach(id -> billIds.add(Values.toLong(id)));
        } else if (param != null) {
            for (String id : param.toString().split(",")) {
                billIds.add(Values.toLong(id.trim()));
            }
        }
        return billIds;
    }
}
