/*
 * Scheduled task that automatically opens negotiation bills. It queries the bills that match the
 * filter and loads them in full. For each bill it skips the bill if its project has a matching
 * bid-change bill or if verification fails, then processes the bill under a per-project lock. The
 * locked steps are: open the bill, set the project's open status, handle the detail quotes and run
 * the synthesis calculation for src_compare. The method is synchronized, so overlapping runs on
 * the same instance wait for each other, and the project lock also guards each project while it is
 * processed.
 */
package kd.scm.src.common.negopen;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 * @Description 寻源-开标：定时自动开标服务
 */
public class SrcNegAutoOpenService implements IPdsAutoTaskExecutor {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized void execute(final PdsAutoTaskContext taskContext) {
        BizLog.log("###SrcNegAutoOpenService start execute");
        // 获取查询条件
        QFilter qfilters = buildQFilter();
        // 查询出符合条件的数据
        DynamicObjectCollection rows = QueryServiceHelper.query("src_negotiatebill", "id,project", qfilters.toArray());
        // With no matching bills, the filter text is logged and the run ends.
        if (rows == null || rows.size() == 0) {
            BizLog.log(String.format(ResManager.loadKDString("%1$s--自动开标：没有符合自动开标条件的项目，查询条件：%2$s",
                    "SrcNegAutoOpenService_0", "scm-src-common", new Object[0]), this.getClass(), qfilters.toString()));
            return;
        }
        StringBuilder message = new StringBuilder();
        // Both arrays are filled by the same index, so position i holds the bill id and the
        // project id of the same query row.
        Object[] pkIds = new Object[rows.size()];
        Object[] projectIds = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++)
        {
            pkIds[i] = rows.get(i).getLong("id");
            projectIds[i] = rows.get(i).getLong("project");
        }
        // Map keys are project ids turned into strings, so the lookup below must use
        // String.valueOf on the id in the same way.
        Map<String, Object> bidChangeObjMap = getBidChangeObjMap(projectIds);
        DynamicObject negObj = BusinessDataServiceHelper.newDynamicObject("src_negotiatebill");
        // The empty new object serves only to supply the entity type, so that load returns full
        // bill objects with entries rather than the two queried columns.
        DynamicObject[] negObjs = BusinessDataServiceHelper.load(pkIds, negObj.getDynamicObjectType());
        for (DynamicObject negBillObj : negObjs) {
            long projectId = negBillObj.getLong("project.id");
            // A project with any matching bid-change bill is skipped. Nothing on its bill is
            // changed here, so the bill still meets the query on a later run unless other code
            // changes it.
            if (null != bidChangeObjMap.get(String.valueOf(projectId)) ) {
                BizLog.log("###SrcNegAutoOpenService exist unAudit changeBill:" + projectId);
                continue;
            }
            String result = SrcNegOpenFacade.negAutoOpenVerify(negBillObj);
            // Verification passes only when it returns exactly "succed"; any other string is
            // logged as the reason and the bill is skipped.
            if (!"succed".equals(result)) {
                BizLog.log(String.format(ResManager.loadKDString("%1$s--议价自动开标：开标校验失败，相关信息：%2$s",
                        "SrcNegAutoOpenService_1", "scm-src-common", new Object[0]), this.getClass(), result));
                continue;
            } else
            // 尝试获取项目锁，获取失败则跳过该项目
            {
                String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectId);
                if (!SrcProjectLockUtil.tryLockProject(lockKey))
                {
                    BizLog.log("###SrcNegAutoOpenService getProjectLock fail:" + lockKey);
                    continue;
                }
                // The steps run in this order under the lock. The finally block releases the lock
                // even if a step throws, but the exception still leaves execute, so the remaining
                // bills are not processed in that run.
                try {
                    SrcNegOpenFacade.negOpenHandle(negBillObj);
                    // 更新项目开标状态
                    SrcBidOpenFacade.setProjectOpenStatus(projectId);
                    // 处理开标明细报价
                    SrcNegOpenFacade.negDetailsHandle(negBillObj);
                    SrcBidOpenFacade.synthCalculate("src_compare", projectId);
                } finally {
                    SrcProjectLockUtil.unLockProject(lockKey);
                }
            }
        }
        if (message.length() > 0) {
            BizLog.log(String.format(ResManager.loadKDString("%1$s--议价自动开标：自动开标失败，相关信息：%2$s",
                    "SrcNegAutoOpenService_2", "scm-src-common", new Object[0]), this.getClass(), message.toString()));
        } else {
            BizLog.log("###SrcNegAutoOpenService end.");
        }
    }

    /**
     * 构建查询条件
     * @return 查询条件
     */
    private QFilter buildQFilter() {
        Date currentDate = TimeServiceHelper.now(); // 获取当前日期
        // 自动开标的查询条件：已审核、未开标、是指定时间自动开标，当前时间>=截止投标时间

        QFilter qfilters = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        qfilters.and("isquotebidopen", "=", "0");
        qfilters.and("opentype", "=", "3");
        // With deadline set to 10:00, a run at 10:05 picks up the bill, while a run at 09:55 does
        // not.
        qfilters.and("deadline", "<=", currentDate);
        return qfilters;
    }

    /**
     * Receives project ids despite the parameter name. Only the presence of a key is used, so when
     * a project has several matching change bills it does not matter that the last one overwrites
     * the others.
     */
    private Map<String, Object> getBidChangeObjMap(Object[] pkIds) {
        Map<String, Object> bidChangeObjMap = new HashMap<>(8);
        QFilter bidChangeFilter = new QFilter("project", "in", pkIds);
        bidChangeFilter.and("template.number", "=", "SYS064");
        bidChangeFilter.and("billstatus", "=", "B");
        DynamicObjectCollection bidChangeCols = QueryServiceHelper.query("src_bidchange", "id,project", bidChangeFilter.toArray());
        for (DynamicObject bidChange : bidChangeCols) {
            bidChangeObjMap.put(String.valueOf(bidChange.getLong("project")), bidChange);
        }
        return bidChangeObjMap;
    }
}
