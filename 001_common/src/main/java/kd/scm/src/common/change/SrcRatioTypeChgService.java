/*
 * Applies a change to the project rule: the award share allocation method and the per-package
 * share rows. The "src_ratiotypechg" component is read from the change bill. The new allocation
 * type is then written to the project's "src_project_rule" record and saved. Next, the rule
 * component's entry rows are replaced with copies of the change rows and saved again. The result
 * starts as failure and turns to success only after both updates return.
 */
package kd.scm.src.common.change;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 重新设定项目规则 & 定标份额分配方式变更服务
 */
public class SrcRatioTypeChgService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        final HandleResult result = new HandleResult();
        String message = ResManager.loadKDString("定标份额分配方式变更失败", "SrcRatioTypeChgService_0", "scm-src-common");
        result.setSuccess(false);
        result.setMessage(message);

        //获取变更单
        final DynamicObject chgObj = handleEvent.getObj();
        final DynamicObject ratioTypeChgObj = TemplateUtil.getCompData(chgObj, "src_ratiotypechg");

        //更新定标份额分配方式
        updateRatioType(chgObj, ratioTypeChgObj);

        // Runs after the type is saved. It loads the rule component again, then rewrites its rows.
        updateRatioTypeEntry(chgObj, ratioTypeChgObj);

        message = ResManager.loadKDString("定标份额分配方式变更成功", "SrcRatioTypeChgService_1", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        return result;

    }

    /**
     * The second parameter is the ratio type change component, despite its name.
     */
    private void updateRatioTypeEntry(DynamicObject chgObj, DynamicObject proManChgObj) {
        final DynamicObjectCollection rows = proManChgObj.getDynamicObjectCollection("entryentity");

        //获取项目规则单
        final DynamicObject ratioTypeObj = TemplateUtil.getComponentData(
                String.valueOf(chgObj.getDynamicObject("project").getLong("id")), "src_project_rule");

        //更新数据
        final DynamicObjectCollection entrys = ratioTypeObj.getDynamicObjectCollection("entryentity");
        // Removing the collection from itself clears every existing row. The rule rows end up as
        // an exact copy of the change rows, and an empty change collection leaves the rule with no
        // rows.
        entrys.removeAll(entrys);
        for (DynamicObject row : rows) {
            DynamicObject entry = entrys.addNew();
            // The project is set from the row's project id value, not from the project object.
            entry.set("project", row.get("project.id"));
            entry.set("package", row.get("package"));
            entry.set("purlist", row.get("purlist"));
            entry.set("entryalterqty", row.get("entryalterqty"));
            entry.set("entrytrainqty", row.get("entrytrainqty"));
            entry.set("entrywinerqty", row.get("entrywinerqty"));
            // The ten numbered share columns, the overall ratio and the surplus ratio are copied
            // field by field. A field added to one entity but not listed here is not carried over.
            entry.set("orderratio01", row.get("orderratio01"));
            entry.set("orderratio02", row.get("orderratio02"));
            entry.set("orderratio03", row.get("orderratio03"));
            entry.set("orderratio04", row.get("orderratio04"));
            entry.set("orderratio05", row.get("orderratio05"));
            entry.set("orderratio06", row.get("orderratio06"));
            entry.set("orderratio07", row.get("orderratio07"));
            entry.set("orderratio08", row.get("orderratio08"));
            entry.set("orderratio09", row.get("orderratio09"));
            entry.set("orderratio10", row.get("orderratio10"));
            entry.set("orderratio", row.get("orderratio"));
            entry.set("surplusratio", row.get("surplusratio"));

        }

        // Saved once, after all rows are rebuilt.
        SaveServiceHelper.save(new DynamicObject[]{ratioTypeObj});
    }

    private void updateRatioType(final DynamicObject chgObj, final DynamicObject proManChgObj) {

        //判断是否需要修改定标份额分配方式
        final String newRatioType = proManChgObj.getString("newratiotype");

        // The rule record is loaded with the project's primary key, so it shares its id with the
        // project.
        final DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(
                SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project")), "src_project_rule");

        // A null new type keeps the stored type, and the record is still saved.
        if (Objects.nonNull(newRatioType)) {
            projectObj.set("ratiotype", newRatioType);
        }

        SaveServiceHelper.save(new DynamicObject[]{projectObj});
    }

}
