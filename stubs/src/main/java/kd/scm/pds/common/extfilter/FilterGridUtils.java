// Stand-in for the sibling library: the filter grid (filtergridap) of a filter scheme bill. The grid
// filters the entity of the bill's base data (basedata.number); its condition is kept as text in the
// bill's field filtercondition: shown on the grid when the bill is bound, written back on save.
package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.stub.FormView;

public class FilterGridUtils {

    private static final String GRID = "filtergridap";

    public static void setEntityNumber(IFormView view) {
        DynamicObject baseData = view.getModel().getDataEntity().getDynamicObject("basedata");
        String number = baseData == null ? null : baseData.getString("number");
        view.getPageCache().put(GRID + ".entity", number);
        ((FormView) view).record("filter grid " + GRID + ": entity " + number);
    }

    public static void setCondition(IFormView view) {
        String condition = view.getModel().getDataEntity().getString("filtercondition");
        view.getPageCache().put(GRID + ".condition", condition);
        ((FormView) view).record("filter grid " + GRID + ": condition " + condition);
    }

    public static void saveCondition(IFormView view) {
        view.getModel().setValue("filtercondition", view.getPageCache().get(GRID + ".condition"));
    }
}
