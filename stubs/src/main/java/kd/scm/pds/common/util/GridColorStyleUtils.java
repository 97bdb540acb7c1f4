// Stand-in for the sibling library: colours the cells of an entry column whose value (as text) is one
// of the given conditions, or list rows by a field's values; the view's record notes the rows coloured.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.form.IFormView;
import kd.bos.stub.FormView;
import kd.bos.stub.Values;

public class GridColorStyleUtils {

    @SuppressWarnings("unchecked")
    public static void setGridColor(Map<String, Object> paraMap) {
        IFormView view = (IFormView) paraMap.get("view");
        String entry = (String) paraMap.get("entryname");
        String field = (String) paraMap.get("fieldname");
        List<String> condition = (List<String>) paraMap.get("condition");
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < view.getModel().getEntryRowCount(entry); row++) {
            if (condition.contains(String.valueOf(view.getModel().getValue(field, row)))) {
                rows.add(row);
            }
        }
        ((FormView) view).record("color " + entry + "." + field + " rows " + rows + ": fore " + paraMap.get("forecolor")
                + ", back " + paraMap.get("backcolor"));
    }

    /** Rows of a list whose field value is in the condition get the back colour (over the listed columns). */
    public static void setListRowColor(GridColorStyleData styleData) {
        ((FormView) styleData.getView()).record("row color " + styleData.getBackColor() + ": " + styleData.getFieldName() + " in "
                + new TreeSet<>(styleData.getCondition()) + " columns " + styleData.getFieldList());
    }

    /** The rows of the entry whose field value (as text) is in the condition get the background. */
    public static void setGridRowColor(GridColorStyleData styleData) {
        IFormView view = styleData.getView();
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < view.getModel().getEntryRowCount(styleData.getEntryName()); row++) {
            if (styleData.getCondition().contains(String.valueOf(Values.plain(view.getModel().getValue(styleData.getFieldName(), row))))) {
                rows.add(row);
            }
        }
        ((FormView) view).record("row color " + styleData.getBackColor() + ": " + styleData.getEntryName() + " rows " + rows);
    }
}
