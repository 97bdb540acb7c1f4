/*
 * Applies a project member change bill to stored project data, using the "src_projectman_chg"
 * component read from the bill. The project creator is updated and the project is saved first.
 * Then each member row in the project member component that is named by a change row gets the new
 * member's details, and the component is saved. The result starts as a failure message and becomes
 * success only after both updates return without throwing.
 */
package kd.scm.src.common.change;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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
 * 项目成员变更服务
 */
public class SrcProjectManChgService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        final HandleResult result = new HandleResult();
        String message = ResManager.loadKDString("项目成员变更失败", "SrcProjectManChgService_0", "scm-src-common");
        // This failure state is returned to the caller only if it is never overwritten. An
        // exception from either update ends the call before the success lines run.
        result.setSuccess(false);
        result.setMessage(message);

        final DynamicObject chgObj = handleEvent.getObj();
        final DynamicObject proManChgObj = TemplateUtil.getCompData(chgObj, "src_projectman_chg");

        //更新项目创建人
        updateProjectCreator(chgObj, proManChgObj);

        //更新项目成员信息
        updateBidder(chgObj, proManChgObj);

        message = ResManager.loadKDString("项目成员变更成功", "SrcProjectManChgService_1", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);

        return result;
    }

    /**
     * 更新项目成员信息
     *
     * @param chgObj
     * @param proManChgObj
     */
    private void updateBidder(final DynamicObject chgObj, final DynamicObject proManChgObj) {

        // The change rows point at member rows through "srcentryid", which holds the member row id
        // as a string.
        final DynamicObjectCollection rows = proManChgObj.getDynamicObjectCollection("entryentity");

        // Rows without a new member are dropped, and each remaining row is keyed by its parsed
        // "srcentryid", with 0 when it is null. For example, "1001" gives key 1001L. Two kept rows
        // with the same id make toMap throw IllegalStateException, and non-numeric text makes
        // parseLong throw NumberFormatException.
        final Map<Long, DynamicObject> manMap = rows.stream()
                .filter(obj -> Objects.nonNull(obj.getDynamicObject("newbidder")))
                .collect(Collectors.toMap(obj -> Optional.ofNullable((obj.getString("srcentryid")))
                                .map(Long::parseLong).orElse(0L),
                        obj -> obj));

        //获取项目成员单
        final DynamicObject projectManObj = TemplateUtil.getComponentData(
                String.valueOf(chgObj.getDynamicObject("project").getLong("id")), "src_project_man");

        //更新数据
        final DynamicObjectCollection entryentity = projectManObj.getDynamicObjectCollection("entryentity");

        for (DynamicObject entry : entryentity) {
            // The member row's own id is used as the key, so only rows named by a change row are
            // touched. The rest keep their current values.
            final DynamicObject manObj = manMap.get(entry.get("id"));

            if (null == manObj) {
                continue;
            }

            final DynamicObject newBidder = manObj.getDynamicObject("newbidder");
            entry.set("bidder", newBidder);
            entry.set("number", newBidder.get("number"));

            // Department and position come from the first row of the new member's own entry
            // collection. When that collection is empty, the old department and position stay on
            // the row.
            final DynamicObjectCollection bidderCols = newBidder.getDynamicObjectCollection("entryentity");

            if (bidderCols.size() > 0) {
                entry.set("dept", bidderCols.get(0).get("dpt"));
                entry.set("position", bidderCols.get(0).get("position"));
            }
            entry.set("phone", newBidder.get("phone"));
            entry.set("email", newBidder.get("email"));
        }

        // The component is saved once after the loop, even when no row matched.
        SaveServiceHelper.save(new DynamicObject[]{projectManObj});
    }

    /**
     * 更新项目创建人
     *
     * @param chgObj
     * @param proManChgObj
     */
    private void updateProjectCreator(final DynamicObject chgObj, final DynamicObject proManChgObj) {

        //判断是否需要修改项目创建人
        final DynamicObject newProjectCreator = proManChgObj.getDynamicObject("newprojectcreator");

        // The project is loaded fresh by primary key so that only the creator fields are written
        // over the stored record.
        final DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(
                SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project")), "src_project");

        // When no new creator is given, the project is still saved unchanged. Both
        // "projectcreator" and "creator" receive the same user.
        if (Objects.nonNull(newProjectCreator)) {
            projectObj.set("projectcreator", newProjectCreator);
            projectObj.set("creator", newProjectCreator);
        }

        SaveServiceHelper.save(new DynamicObject[]{projectObj});
    }

}
