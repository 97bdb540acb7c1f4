/*
 * Blocks a synthetic calculation when the template includes a bid-open or supplier-open component
 * but no purchase-list row of the project has reached the opened status. Templates with neither
 * component skip the check entirely.
 */
package kd.scm.src.common.calc.verify;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * <pre>
 * 综合计算-校验物料清单是否开标
 *
 *
 * </pre>
 */
public class SrcSynthCalcVerifyPurlist implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
        if (compKeys.contains("src_bidopen_open")
                || compKeys.contains("src_supplier_open")) {
            QFilter purlistFilter = new QFilter("project", "=", context.getProjectId());
            // The ">=" comparison treats the status values as ordered, so rows in any status at or
            // beyond opened satisfy it. A single such row is enough to pass.
            purlistFilter.and("entrystatus", ">=", ProjectStatusEnums.OPENED.getValue());
            if (!QueryServiceHelper.exists("src_purlistf7", purlistFilter.toArray())) {
                context.setSucced(false);
                context.setMessage(ResManager.loadKDString("采购清单分录未开标，不允许综合计算",
                        "SrcSynthCalcVerifyPurlist_0", "scm-src-common",
                        new Object[0]));
            }
        }
    }

}
