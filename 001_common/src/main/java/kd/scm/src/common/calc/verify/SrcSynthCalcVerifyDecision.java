/*
 * Blocks a synthetic calculation when the decision bill with the project's id is already audited,
 * by setting the context to failed with a message. If no such audited bill exists, the context is
 * left unchanged.
 */
package kd.scm.src.common.calc.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * <pre>
 * 综合计算-校验定标单是否审核
 *
 *
 * </pre>
 */
public class SrcSynthCalcVerifyDecision implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // The decision is looked up by its own "id" equal to the project id, so this relies on the
        // decision bill sharing the project's id.
        QFilter decisionFilters = new QFilter("id", "=", context.getProjectId());
        decisionFilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (QueryServiceHelper.exists("src_decision", decisionFilters.toArray())) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("定标单已经审核，不允许综合计算", 
            		"SrcSynthCalcVerifyDecision_0", "scm-src-common",
                    new Object[0]));
        }
    }
}
