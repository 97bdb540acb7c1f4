// Stand-in for the sibling library: the clarification questions of a bill's project: opens the list of
// the question entity filtered on the project (the bill's id), answer = whether it opens for answering.
package kd.scm.pds.common.question;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.OpenFormUtils;

public class PdsQuestionFacade {

    public static void openQuestionList(IFormView view, IDataModel model, String entityName, boolean answer) {
        Map<String, Object> params = new HashMap<>();
        params.put("answer", answer);
        QFilter filter = new QFilter("project", "=", model.getDataEntity().getPkValue());
        OpenFormUtils.openListPage(view, entityName, ShowType.MainNewTabPage, params, filter, null);
    }
}
