/*
 * Applies a project information change by renaming the sourcing project. handle reads the change's
 * "src_projectinfo_chg" component data. updateBidName loads the project the change bill points to,
 * sets bidname from newbidname and saves the project. The result reports success once the save
 * returns.
 */
package kd.scm.src.common.change;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 寻源项目信息变更服务
 * 
 */
public class SrcProjectInfoChgService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        String message = ResManager.loadKDString("寻源项目信息变更失败", "SrcProjectInfoChgService_0", "scm-src-common");
        // The failure message is the default until updateBidName returns; an exception from it
        // propagates instead of being turned into a failed result.
        result.setSuccess(false);
        result.setMessage(message);
        DynamicObject chgObj = handleEvent.getObj();
        DynamicObject proInfoChgObj = TemplateUtil.getCompData(chgObj, "src_projectinfo_chg");

        //更新项目名称
        this.updateBidName(chgObj, proInfoChgObj);

        message = ResManager.loadKDString("寻源项目信息变更成功", "SrcProjectInfoChgService_1", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * 更新项目名称
     * 
     * @param chgObj
     * @param proInfoChgObj
     */
    private void updateBidName(DynamicObject chgObj, DynamicObject proInfoChgObj) {
        String newBidName = proInfoChgObj.getString("newbidname");
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(
            SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project")), "src_project");
        // A null new name keeps the current bidname, but an empty string is written as given.
        if (Objects.nonNull(newBidName)) {
            projectObj.set("bidname", newBidName);
        }
        // The project is saved even when the name was left unchanged.
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
    }
}
