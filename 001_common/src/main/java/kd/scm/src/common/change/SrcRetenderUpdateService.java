/*
 * Applies a retender change to the tender bills it lists and to the project. Each referenced
 * tnd_tenderbill gets the component's tender and quote flags, the new bid deadline, and its number
 * raised by one. The src_project_base record gets the same new deadline as its stop-bid date. The
 * bills are saved before the project, then success and a localized message are set and logged
 * against the change bill.
 */
package kd.scm.src.common.change;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * @description 标书管理变更-采购重新投标变更服务。
 */
public class SrcRetenderUpdateService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        // With no src_retender component data for this change bill, nothing is updated and the
        // default result is returned.
        DynamicObject compObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_retender");
        if (null == compObj) {
            return result;
        }
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        // A set of ids, so a bill named on several rows is loaded and incremented once.
        Set<Long> billIds = rows.stream().map(e -> e.getLong("tenderid.id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", billIds);
        DynamicObject[] billObjs = PdsCommonUtils.loadBillObjsByQFilter("tnd_tenderbill", qfilter);

        //退回重新投标仅更新以下字段，其余保留。
        for (DynamicObject billObj : billObjs) {
            // Values are copied straight from the component; fields not set here keep what the
            // bill already held.
            billObj.set("istender", compObj.get("istender"));
            billObj.set("isquote", compObj.get("isquote"));
            billObj.set("deadline", compObj.get("newstopbiddate"));
            // Read as an int and raised by one: a bill holding 1 is saved with 2, so each applied
            // retender adds one.
            billObj.set("number", billObj.getInt("number") + 1);
        }

        PdsCommonUtils.saveDynamicObjects(billObjs);

        // 更新项目基本信息的投标截止时间。
        long projectId = bidChangeObj.getLong("project.id");
        // Loaded by the project id from the change bill; stopbiddate comes from the same field as
        // each bill's deadline, so the project and its bills share one date.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_base");
        projectObj.set("stopbiddate", compObj.get("newstopbiddate"));
        PdsCommonUtils.saveDynamicObjects(projectObj);

        String message = ResManager.loadKDString("退回重新投标变更成功", "SrcRetenderUpdateService_0",
                "scm-src-common", new Object[0]);
        result.setMessage(message);
        result.setSuccess(true);
        result.setMessage(message);
        handleLog(handleEvent, message);

        return result;
    }

    private void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        // 记录变更日志
        SrcBidChangeUtil.log(bidChange, message);
    }
}
