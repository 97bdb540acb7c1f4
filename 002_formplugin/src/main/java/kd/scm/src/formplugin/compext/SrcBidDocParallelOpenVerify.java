/*
 * In parallel opening, decides whether the bid files may be viewed. The parent bill is checked
 * first as a technical and then as a business parallel open, and this selects istecopen or
 * isbizopen. Verification passes only if some package of this page's project has that field set to
 * "1".
 */
package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 并行开标校验：并行开标时，评标单(技术)在有标段技术开标、比价单(商务)在有标段商务开标后才能查看投标文件
 */
public class SrcBidDocParallelOpenVerify implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Without a parent view, or when the bill is neither kind of parallel open, the verify
        // flag is left as it was.
        if (null == context.getView().getParentView()) {
            return;
        }
        DynamicObject billObj = context.getView().getParentView().getModel().getDataEntity();
        String openField;
        // The technical check comes first, so a bill that satisfies both checks is judged by
        // istecopen.
        if (SrcBidAssessUtils.isParallelOpenTec(billObj)) {
            openField = "istecopen";
        } else if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) {
            openField = "isbizopen";
        } else {
            return;
        }
        long projectId = context.getView().getModel().getDataEntity().getLong("projectf7.id");
        QFilter qfilter = new QFilter("billid", "=", projectId).and(openField, "=", "1");
        context.setVerifyOk(QueryServiceHelper.exists("src_bidopenpackage", qfilter.toArray()));
    }
}
