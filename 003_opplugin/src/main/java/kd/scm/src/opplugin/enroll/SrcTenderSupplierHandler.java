/*
 * Builds and saves tender-supplier records for a project from its invite rows. The work runs only
 * for an auto-publish context that has not failed. Invite ids come from the context's invite list
 * and the rows are reloaded from storage, so earlier handlers must already have saved the invites.
 * An empty result marks the context as failed without throwing, while a save error marks it as
 * failed and rethrows.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcTenderSupplierHandler implements IPdsEnrollHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsEnrollContext context) {
        if (context.isAutoPublish() && context.isSucced()) {
            createTenderSupplier(context);
        }
    }

    /**
     * 创建投标供应商
     *
     * @param context
     */
    protected void createTenderSupplier(PdsEnrollContext context) {
        List<DynamicObject> supplierList = new ArrayList<>(8);
        // Reloading by id makes the tender suppliers use the stored invite values.
        Set<Long> entryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        DynamicObjectCollection entryCols = SupplierUtil.reloadSupplierCollection("src_supplierinvite", entryIds);
        // supplierList is passed in empty, and whatever it holds after this call is what gets
        // saved.
        SrcPurListUtil.createTenderSupEntry(context.getProjectObj(), entryCols, supplierList);

        // When nothing was added, the context is marked failed and logged, and nothing is saved.
        if (null == supplierList || supplierList.size() == 0) {
            context.setSucced(false);
            String message = "Tender supplierList is null";
            context.setMessage(message);
            BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
            return;
        }

        // This save has no explicit transaction in this method; on error the context is marked
        // failed and the stack trace is rethrown as a KDBizException.
        try {
            // 保存投标供应商
            PdsCommonUtils.saveDynamicObjects(supplierList);
        } catch (Exception e) {
            context.setSucced(false);
            String message = e.getMessage();
            context.setMessage(message);
            BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
            throw new KDBizException(ExceptionUtil.getStackTrace(e));
        }
    }

}
