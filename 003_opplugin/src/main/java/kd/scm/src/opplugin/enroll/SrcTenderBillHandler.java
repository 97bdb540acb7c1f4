/*
 * Auto-publishes the project to the invited suppliers, then checks whether any tender or quote
 * bill was created for them. If a bill exists, it marks the invite rows as published; if not, it
 * marks the context as failed with a message and does not throw. It reads the invite list that an
 * earlier handler saved, because the check reloads rows by their stored ids. Any exception in
 * either step is recorded on the context, logged and rethrown as a KDBizException.
 */
package kd.scm.src.opplugin.enroll;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcPublishUtils;

public class SrcTenderBillHandler implements IPdsEnrollHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsEnrollContext context) {
        // Skips all work when auto-publish is off or an earlier handler has already failed.
        if (context.isAutoPublish() && context.isSucced()) {
            try {
                // 生成后续单据
                autoPublishHandle(context);
                // 更新协作列表的发布状态
                updatePublishStatus(context);
            } catch (Exception e) {
                // The failure and its message are written to the context before rethrowing, so the
                // caller can read them even if it catches the exception.
                context.setSucced(false);
                context.setMessage(e.getMessage());
                BizLog.log("supplier enroll--" + e.getMessage() + "--" + this.getClass().getName());
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 自动创建生成报价单或者投标单
     *
     * @param context
     */
    private void autoPublishHandle(PdsEnrollContext context) {
        // The single project object is wrapped in an array and published to every invite in the
        // context's list.
        SrcPublishUtils.autoPublish(new DynamicObject[] { context.getProjectObj() }, context.getSelectSupplierList());
    }

    /**
     * 更新协作列表的发布状态
     *
     * @param context
     */
    private void updatePublishStatus(PdsEnrollContext context) {
        // Publish status is updated only after the existence check finds at least one generated
        // bill.
        if (isAutoPublishSucced(context)) {
            Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                    .collect(Collectors.toSet());
            // Every invite in the context list has its publish status updated, not just the
            // suppliers that got a bill.
            SrcPublishUtils.updatePublishStatus("src_supplierinvite", selectEntryIds);
        } else {
            context.setSucced(false);
            String message = ResManager.loadKDString("没有自动创建出投标单或报价单。", "SrcTenderBillHandler_0",
                    "scm-src-opplugin");
            context.setMessage(message);
            BizLog.log("supplier enroll--" + message + "--" + this.getClass().getName());
        }
    }

    /**
     * 判断生成报价单或投标单是否存在
     *
     * @param context
     */
    public boolean isAutoPublishSucced(PdsEnrollContext context) {
        // Bills are matched by project id, and by supplier ids read from the reloaded invite rows
        // rather than from the in-memory objects.
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());
        Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        DynamicObjectCollection entryCols = SupplierUtil.reloadSupplierCollection("src_supplierinvite",
                selectEntryIds);
        Set<Long> supplierIds = entryCols.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        qfilter.and("supplier", "in", supplierIds);
        // Returns false only when neither a tender bill nor a quote bill matches. For example,
        // quote bills for one supplier alone are enough to return true.
        if (!QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray())
                && !QueryServiceHelper.exists("tnd_quotebill", qfilter.toArray())) {
            return false;
        }
        return true;
    }
}
