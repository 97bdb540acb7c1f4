/*
 * Checks before a synthetic calculation that bid opening has progressed enough, and marks the
 * ExtPluginContext as failed with a message if not. The rule depends on how the project opens bids
 * (by package, not by package, or by supplier) and on which components its template contains. One
 * open filter and one unopened filter are built once and reused by the branches.
 */
package kd.scm.src.common.calc.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * <pre>
 * 综合计算-校验开标完成
 *
 *
 * </pre>
 */
public class SrcSynthCalcVerifyBidOpen implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        boolean isOpenByPackage = context.getProjectObj().getBoolean("projectf7.isbypackage");
        boolean isOpenBySupplier = PdsCommonUtils.isOpenBySupplier(context.getProjectObj());
        Set<Long> validPkgIds = SrcPurListUtil.getValidPackageIds(context.getProjectId());
        List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());

        // Matches records of this project where either the technical or the business opening flag
        // is 1. Unlike the unopened filter, it is not limited to valid packages.
        QFilter openFilter = new QFilter("billid", "=", context.getProjectId());
        openFilter.and(new QFilter("istecopen", "=", "1").or("isbizopen", "=", "1"));
        // A record counts as unopened if either flag is still 0, and only valid packages are
        // considered.
        QFilter unOpenFilter = new QFilter("billid", "=", context.getProjectId());
        unOpenFilter.and(new QFilter("istecopen", "=", "0").or("isbizopen", "=", "0"));
        unOpenFilter.and("package", "in", validPkgIds);
        // 按标段开标校验
        if (!isOpenBySupplier
                && compKeys.contains("src_bidopen_open")) {
            if (!isOpenByPackage) {
                // 非按标段开标：检查是否有未开标的标段
                if (QueryServiceHelper.exists("src_bidopenpackage", unOpenFilter.toArray())) {
                    context.setSucced(false);
                    context.setMessage(ResManager.loadKDString("还有未开标的项目或标段，不允许综合计算",
                                    "SrcSynthCalcVerifyBidOpen_0", "scm-src-common",
                                    new Object[0]));
                    return;
                }
            } else if (!QueryServiceHelper.exists("src_bidopenpackage", openFilter.toArray())) {
                // 按标段开标：检查是否有已开标的标段
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("没有已开标的项目或标段，不允许综合计算",
                        "SrcSynthCalcVerifyBidOpen_1",
                        "scm-src-common", new Object[0]));
                return;
            }
        }
        // 按供应商开标校验
        if (isOpenBySupplier && compKeys.contains("src_supplier_open")) {
            // 检查是否有已开标的记录
            if (!QueryServiceHelper.exists("src_supplieropen", openFilter.toArray())) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("没有已开标的项目或标段，不允许综合计算",
                        "SrcSynthCalcVerifyBidOpen_1",
                        "scm-src-common", new Object[0]));
                return;
            }
        }
    }

}
