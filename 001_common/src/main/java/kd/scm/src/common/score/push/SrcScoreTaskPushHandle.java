/*
 * Builds score task bills for each selected bid package by matching it against the evaluation
 * configuration rows held in the context. A row is skipped when it falls outside the valid
 * packages from the purchase list (when that control applies) or names a different package. A row
 * is also skipped when SrcScoreTaskFacade.getConfigParam marks the package as failed or leaves no
 * tender suppliers. For each remaining row, a task bill is created, its output is merged into the
 * context's accumulated lists, and the row's status is set to processing. The context is shared,
 * mutable state. If no row is pushed, the context is marked failed and gets a message that
 * includes the skip trace.
 */
package kd.scm.src.common.score.push;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcScoreTaskPushHandle implements ISrcScoreTaskPush {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreTaskContext context) {
        this.pushScoreTask(context);
    }

    protected void pushScoreTask(SrcScoreTaskContext context) {

        // Collects a trace of every skip decision; it reaches the user only when nothing is
        // pushed, through the message built at the end.
        StringBuilder logInfo = new StringBuilder();
        // Becomes true once any configuration row gets past all skip checks; it decides whether
        // the whole push is reported as failed.
        boolean isPushScore = false;
        // Stays empty when package control is off, which is harmless because it is only read when
        // isNeedPackageControl is true.
        Set<Long> validPackageIds = new HashSet<>();
        boolean isNeedPackageControl = isNeedPackageControl(context);
        if (isNeedPackageControl) {
            validPackageIds = SrcPurListUtil.getValidPackageIds(context.getProjectId());
            logInfo.append(ResManager.loadKDString("采购清单中有效标段：", "SrcScoreTaskPushHandle_1", "scm-src-common", new Object[0])).append(validPackageIds).append("\n");
        }
        logInfo.append(ResManager.loadKDString("当前选中的所有标段：", "SrcScoreTaskPushHandle_2", "scm-src-common", new Object[0])).append(context.getSelectPackageIds()).append("\n");

        for (long packageId : context.getSelectPackageIds()) {
            // The facade calls take only the context, so the current package, and later the config
            // row, must be set on it before they run.
            context.setPackageId(packageId);
            logInfo.append(ResManager.loadKDString("当前待处理的标段：", "SrcScoreTaskPushHandle_3", "scm-src-common", new Object[0])).append(packageId).append("。");
            //评分设置
            for (DynamicObject configObj : context.getConfigObjs()) {
                long cfgPackageId = SrmCommonUtil.getPkValue(configObj.getDynamicObject("package"));
                logInfo.append(ResManager.loadKDString("当前评标设置的标段：", "SrcScoreTaskPushHandle_4", "scm-src-common", new Object[0])).append(cfgPackageId).append("。");
                // Only rows tied to a package are filtered; a row with id 0 passes. Example: valid
                // {10, 11}, row package 12 is skipped, row package 0 continues.
                if (isNeedPackageControl && cfgPackageId > 0 && !validPackageIds.contains(cfgPackageId)) {
                    logInfo.append(ResManager.loadKDString("当前评标设置的标段不是有效标段，不需要下达。", "SrcScoreTaskPushHandle_5", "scm-src-common", new Object[0]));
                    continue;
                }
                // A row and a package both set and unequal means the row belongs elsewhere; if
                // either id is 0 the row applies, e.g. row 0 with package 10 goes on.
                if (cfgPackageId > 0 && context.getPackageId() > 0 && cfgPackageId != context.getPackageId()) {
                    logInfo.append(ResManager.loadKDString("当前评标设置的标段不为空，且与当前待处理的标段不一致，不需要下达。", "SrcScoreTaskPushHandle_6", "scm-src-common", new Object[0]));
                    continue;
                }

                context.setConfigObj(configObj);
                // Reset to true before each lookup so a failure from the previous row does not
                // carry over; getConfigParam may set it to false.
                context.setPackageSucced(true);
                SrcScoreTaskFacade.getConfigParam(context);

                if (!context.isPackageSucced()) {
                    logInfo.append(ResManager.loadKDString("当前待处理的标段不符合下达条件，不需要下达。", "SrcScoreTaskPushHandle_7", "scm-src-common", new Object[0]));
                    continue;
                }

                // A null array and an empty array are both treated as no suppliers, so no task
                // bill is created.
                if (null == context.getTenderSuppliers() || context.getTenderSuppliers().length == 0) {
                    logInfo.append(ResManager.loadKDString("当前待下达的供应商为空，不需要下达。", "SrcScoreTaskPushHandle_8", "scm-src-common", new Object[0]));
                    continue;
                }

                // 生成评分任务
                SrcScoreTaskFacade.createScoreTaskBill(context);

                // 合并所有评分任务表单
                context.getAllScoreTaskObjs().addAll(context.getScoreTaskObjs());
                // 评分任务表单置空
                context.setScoreTaskObjs(new ArrayList<>());

                // 合并所有评标总表单
                context.getAllTecSumObjs().addAll(context.getTecSumObjs());
                // 评标总表单置空
                context.setTecSumObjs(new ArrayList<>());

                // 更新评分设置状态为进行中
                String openType = context.isAptitudeAudit() ? "isaptopen" : "istecopen";
                // With opening by supplier, the status moves to processing only when all suppliers
                // on this row's package have opened for the chosen type (aptitude or technical);
                // otherwise it is set unconditionally.
                if (context.isOpenBySupplier()) {
                    if (SrcBidOpenFacade.isAllSupplierOpen(context.getProjectId(), cfgPackageId, openType))
                        configObj.set("entrystatus", ProcessStatusEnums.PROCESSING.getValue());
                } else
                    configObj.set("entrystatus", ProcessStatusEnums.PROCESSING.getValue());

                // Set even when the status was left unchanged, since a task bill has already been
                // created for this row.
                isPushScore = true;
            }
        }

        // The earlier context message is kept and placed between the header and the trace.
        if (!isPushScore) {
            context.setSucced(false);
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("没有需要下达的标段，详情如下：\n", "SrcScoreTaskPushHandle_9", "scm-src-common", new Object[0]));
            sb.append(context.getMessage()).append("\n");
            sb.append(logInfo);
            context.setMessage(sb.toString());
        }
    }

    /**
     * 是否需要根据采购清单中的有效标段进行过滤
     */
    private boolean isNeedPackageControl(SrcScoreTaskContext context) {
        // Returns false for expert evaluation bills and for aptitude audit bills whose
        // suppliertype is "1" or "2"; every other bill is filtered by valid packages.
        String entityName = context.getBillObj().getDataEntityType().getName();
        if ("src_expertevaluate".equals(entityName)) {
            return false;
        }
        // 资质审查
        if ("src_aptitudeaudit".equals(entityName) || "src_aptitudeaudit2".equals(entityName)) {
            String suppliertype = context.getBillObj().getString("suppliertype");
            if ("1".equals(suppliertype) || "2".equals(suppliertype)) {
                return false;
            }
        }
        return true;
    }
}
