// Stand-in for the sibling library: fills a mobile page's entry from the context's rows; a mobile
// entry's field is the row's property with the context's suffix (material -> material_purlist).
package kd.scm.pds.common.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class PdsMobUtils {

    public static void createEntry(PdsMobDataContext context) {
        if (context.getRows() == null) {
            return;
        }
        IDataModel model = context.getView().getModel();
        model.deleteEntryData(context.getEntryEntity());
        for (DynamicObject row : context.getRows()) {
            DynamicObject entryRow = model.getEntryRowEntity(context.getEntryEntity(), model.createNewEntryRow(context.getEntryEntity()));
            row.values().forEach((property, value) -> entryRow.set(property + context.getSuffix(), value));
        }
    }
}
