/*
 * Blocks a time change once any opening entry of the project shows a technical or business
 * opening, or while the project's automatic-opening lock cannot be acquired. The result starts as
 * failed, and each rejection returns early with its message. Success is set only after every entry
 * row passes. The lock is only probed: it is tried and then released within the same iteration, so
 * this check does not hold it while the change proceeds.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 * 时间变更校验:技术已开标/商务已开标不允许变更
 * 
 *
 */

public class SrcBidDateOpenValidateService implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // Starting from failure means every early return, including a missing project, reports
        // failure without setting the flag again.
        result.setSuccess(false);
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if (null == projectObj) {
            result.setMessage(ResManager.loadKDString("寻源项目不存在", "SrcBidDateOpenValidateService_0", "scm-src-common",
                            new Object[0]));
            return result;
        }
        // The opening flags come from the project's bid-open component, and its entry rows are
        // checked in order.
        DynamicObject bidOpenObj = TemplateUtil.getCompData(projectObj, "src_bidopen_open");
        DynamicObjectCollection openObjCol = bidOpenObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject openObj : openObjCol) {
            Boolean isTecOpen = openObj.getBoolean("istecopen");
            //技术已开标不允许变更
            if(isTecOpen){
             result.setMessage(ResManager.loadKDString("项目已开标，不允许变更", "SrcBidDateOpenValidateService_1", "scm-src-common",
                             new Object[0]));
             return result;
            }
            //商务已开标不允许变更
            Boolean isBizOpen = openObj.getBoolean("isbizopen");
            if (isTecOpen || isBizOpen) {
                result.setMessage(ResManager.loadKDString("项目已开标，不允许变更", "SrcBidDateOpenValidateService_1", "scm-src-common",
                                new Object[0]));
                return result;
            }
            //自动开标任务持有项目锁时不允许变更
            String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectObj.getLong("id"));
            // A failed try rejects the change with the automatic-opening message; unlock is called
            // in both branches after the try.
            if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
            	result.setMessage(ResManager.loadKDString("当前项目自动开标任务正在执行，不允许变更。", "SrcBidDateOpenValidateService_2", "scm-src-common",new Object[0]));
            	SrcProjectLockUtil.unLockProject(lockKey);
            	return result;
            }
            SrcProjectLockUtil.unLockProject(lockKey);
        }
        // With no entry rows the loop never runs, so neither the opening flags nor the lock are
        // checked and the change is allowed.
        result.setSuccess(true);
        return result;
    }

}
