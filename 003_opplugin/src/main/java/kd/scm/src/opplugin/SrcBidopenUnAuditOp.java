/*
 * Blocks unaudit of a bid-opening plan once bids have been opened. For each bill it loads the
 * src_bidopen_open component data by the bill's key and checks each row of its entry. The first
 * row that matches a blocking case sets a cancel message and cancels the whole operation. A
 * technical bid opened while src_bidassess is processing or handled gives the technical-bid
 * message. Any technical or business bid opened otherwise gives the business-bid message.
 */
package kd.scm.src.opplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 开标计划单-反审核
 */
public class SrcBidopenUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 若开技术商务标，则不允许反审核
        for (DynamicObject dynamicObject : dataEntities) {
            // 开标计划单界面数据
            DynamicObject bidOpenObj = TemplateUtil.getComponentData(
                    String.valueOf(dynamicObject.getPkValue()), "src_bidopen_open");
            DynamicObjectCollection openObjCol = bidOpenObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject openObj : openObjCol) {
                // Depends only on the bill, so every entry row of the same bill gets the same
                // list.
                List<String> bizObjs = SrcBidCompTplUtil.getProcessingOrHandledBizObjs(dynamicObject);
                Boolean isTecOpen = openObj.getBoolean("istecopen");
                // 评标节点处理中或已处理且已开技术标时，阻断反审核
                if (bizObjs.stream().anyMatch(bizObj -> Objects.equals(bizObj, "src_bidassess")) && isTecOpen) {
                    e.setCancelMessage(ResManager.loadKDString("项目已开技术标，不允许反审核", "SrcBidopenUnAuditOp_0", "scm-src-opplugin"));
                    e.setCancel(true);
                    return;
                }
                Boolean isBizOpen = openObj.getBoolean("isbizopen");
                // Also catches a technical-bid opening that the check above let through because
                // src_bidassess was not yet processing or handled.
                if (isTecOpen || isBizOpen) {
                    e.setCancelMessage(ResManager.loadKDString("项目已开商务标，不允许反审核", "SrcBidopenUnAuditOp_1", "scm-src-opplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }
}
