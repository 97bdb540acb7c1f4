// Stand-in for the sibling library: supplier rows of a bid-open form (its entryentity).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class TenderSupplierUtils {

    /** The rows selected in the view's entryentity grid (none selected: none). */
    public static List<DynamicObject> getSelectedRowDatas(ExtPluginContext context) {
        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("entryentity");
        List<DynamicObject> selected = new ArrayList<>();
        for (int row : ((EntryGrid) context.getView().getControl("entryentity")).getSelectRows()) {
            selected.add(rows.get(row));
        }
        return selected;
    }
}
