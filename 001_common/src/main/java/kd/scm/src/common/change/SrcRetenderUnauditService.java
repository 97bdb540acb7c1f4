/*
 * Reverses the audit of every tender bill listed on a retender change. It reads the src_retender
 * component data saved for the change bill and loads the tnd_tenderbill records that its entry
 * rows point to. Each bill is run through the registered audit handlers with the operation key
 * "unaudit". It then reports success with a localized message and writes the same message to the
 * change log.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.tndaudit.ITndBillAuditHandler;
import kd.scm.pds.common.tndaudit.TndBillAuditContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * @description 采购重新投标变更退回投标单据审核服务接口。
 */
public class SrcRetenderUnauditService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        // Component data is looked up by the change bill's id; with none, the default result is
        // returned and no bill is touched.
        DynamicObject compObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_retender");
        if (null == compObj) {
            return result;
        }
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        // Collected into a set, so two rows naming the same tender bill lead to one load and one
        // unaudit.
        Set<Long> billIds = rows.stream().map(e -> e.getLong("tenderid.id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", billIds);
        DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("tnd_tenderbill", qfilter);

        //对每张投标单执行反审核处理。
        for (DynamicObject billObj : billObjs) {

            // Each bill gets its own context holding just that bill and the "unaudit" key.
            TndBillAuditContext context = new TndBillAuditContext();
            context.setBillObj(billObj);
            context.setOperationKey("unaudit");

            doAuditOperation(context);
        }

        // Success is reported whatever the handlers did, since doAuditOperation returns nothing to
        // check.
        String message = ResManager.loadKDString("退回重新投标变更成功", "SrcRetenderUnauditService_0",
                "scm-src-common", new Object[0]);
        result.setSuccess(true);
        result.setMessage(message);
        handleLog(handleEvent, message);

        return result;
    }

    /**
     * Fetches the plugin instances registered under the handler interface's simple name and calls
     * process on each in list order; the list is fetched again for every bill.
     */
    private void doAuditOperation(TndBillAuditContext context) {
        List<ITndBillAuditHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                ITndBillAuditHandler.class.getSimpleName(), null);
        for (ITndBillAuditHandler handler : handlers) {
            handler.process(context);
        }
    }

    private void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        // 记录变更日志
        SrcBidChangeUtil.log(bidChange, message);
    }
}
