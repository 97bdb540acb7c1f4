/*
 * Loads the project's enrollment rows that have an attachment and appends one bid-file entry row
 * for each. Every property is copied across except id and the context's excluded fields, and then
 * the file type is set to enrollment document and srcentryid to the source row's key. The entry is
 * refreshed once at the end.
 */
package kd.scm.src.formplugin.compext;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 加载供应商报名附件：项目报名供应商(src_enrollsupplier)中有附件的行追加到投标文件分录，文件类型为报名文件
 */
public class SrcSupplierEnrollAttachHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
        // Only rows with an attachment id above 0 are taken, so enrollments without files add no
        // rows.
        qfilter.and("bidattach.fbasedataid", ">", 0L);
        DynamicObject[] enrollRows = BusinessDataServiceHelper.load("src_enrollsupplier", "id", qfilter.toArray());
        // The first load fetched ids only, so the rows are loaded again with the full entity type
        // to make every property readable for copying.
        enrollRows = BusinessDataServiceHelper.load(Arrays.stream(enrollRows).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("src_enrollsupplier"));
        IFormView view = context.getView();
        for (DynamicObject enrollRow : enrollRows) {
            // Each call appends new rows and removes none, so rows appended by an earlier call
            // stay.
            DynamicObject row = view.getModel().getEntryRowEntity("entryentity", view.getModel().createNewEntryRow("entryentity"));
            enrollRow.getDataEntityType().getProperties().forEach(property -> {
                String name = property.getName();
                // A null excluded-field list means every property except id is copied.
                if (!"id".equals(name) && (null == context.getExcludedFields() || !context.getExcludedFields().contains(name))) {
                    row.set(name, enrollRow.get(name));
                }
            });
            // These are set after the copy, so they replace any same-named value copied from the
            // enrollment row.
            row.set("packfiletype", BidDocTypeEnums.ENROLL_DOC.getValue());
            row.set("srcentryid", enrollRow.getPkValue());
        }
        view.updateView("entryentity");
    }
}
