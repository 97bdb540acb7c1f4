/*
 * Checks that the purlist ids on the bill's entryentity rows match the purlist ids of the parent
 * project, leaving out the ids returned by PdsPurlistUtils.getPurilstEndIds. Rows with a zero
 * purlist id are first removed from the bill's collection in memory. The bill is then compared
 * with the project's src_purlistf7 rows. A mismatch fails the context and returns before any save.
 * A match saves the bill only when rows were removed.
 */
package kd.scm.src.opplugin.validator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 
 * description:校验标的供应商的标的与采购清单是否一致
 * 
 */
public class SrcItemSupplierPurListValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        // Success is set first, so a missing bill or an empty entry passes.
        context.setSucced(true);
        if (null == context.getBillObj()) {
            return;
        }
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        boolean isChanged = false;
        // An explicit iterator is used so that rows can be removed while the collection is being
        // walked.
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            DynamicObject row = ite.next();
            if (row.getLong("purlist.id") == 0) {
                ite.remove();
                isChanged = true;
            }
        }

        // Ids are made distinct so that several rows on the same purlist count once.
        List<Long> supPurListIds = rows.stream().map(row -> row.getLong("purlist.id"))
                .distinct().collect(Collectors.toList());
        Set<Long> purListEndIds = PdsPurlistUtils
                .getPurilstEndIds(Long.parseLong(context.getBillObj().getString("parentid")));
        // parentid is parsed here and above, so a value that is not numeric throws
        // NumberFormatException.
        QFilter filter =new QFilter("project", "=", Long.valueOf(context.getBillObj().getString("parentid")));
        filter.and("purlist.id", "not in", purListEndIds);
        DynamicObjectCollection cols =QueryServiceHelper.query("src_purlistf7", "purlist",
                filter.toArray());
        List<Long> purListIds = cols.stream().map(col -> col.getLong("purlist")).distinct()
                .collect(Collectors.toList());
        // This return comes before the save, so when the lists differ the removed zero-id rows are
        // not saved.
        if (!PdsCommonUtils.isEqualCollection(supPurListIds, purListIds)) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("标的供应商标的与采购清单不一致，请先保存。", "SrcItemSupplierPurListValidator_0",
                    "scm-src-opplugin", new Object[0]));
            return;
        }
        // Saving happens only when zero-id rows were dropped above, which stores the trimmed
        // entry.
        if (isChanged) {
            PdsCommonUtils.saveDynamicObjects(context.getBillObj());
        }
    }

}
