/*
 * Opens bids automatically as a scheduled task. It queries src_bidopen_open for rows with
 * openstatus and isautoopen set to '1', a passed stopbiddate, and a current node of bid
 * assessment, scoring task, compare or decision. Projects with a matching bid-change bill are
 * skipped, and the rest are verified. Under a per-project lock, one new transaction opens bid
 * documents, releases quote bills and sets package status. Only after that block ends cleanly are
 * the project status set, scoring tasks optionally pushed and the synthesis recalculated. Failures
 * from all projects collect in one message logged at the end.
 */
package kd.scm.src.common.bidopen;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 * description: 自动开标服务
 *
 */
public class SrcBidAutoOpenService implements IPdsAutoTaskExecutor {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized void execute(PdsAutoTaskContext taskContext) {
        QFilter qfilters = buildQFilter();
        DynamicObjectCollection openObjs = QueryServiceHelper.query("src_bidopen_open",
                "id,stopbiddate", qfilters.toArray());
        if (openObjs == null || openObjs.size() == 0) {
            BizLog.log(String.format(ResManager.loadKDString("%1$s--自动开标：没有符合自动开标条件的项目，查询条件：%2$s",
                    "SrcBidAutoOpenService_0", "scm-src-common", new Object[0]),
                    this.getClass(), qfilters.toString()));
            return;
        }
        StringBuilder message = new StringBuilder();
        // The src_bidopen_open row ids are reused below as primary keys for loading src_compare
        // objects, so the code treats them as project ids.
        Object[] pkIds = new Object[openObjs.size()];
        for (int i = 0; i < openObjs.size(); i++) {
            DynamicObject openObj = openObjs.get(i);
            pkIds[i] = openObj.getLong("id");
        }
        // 查询已经发起变更开标的项目
        Map<String, Object> bidChangeObjMap = getBidChangeObjMap(pkIds);
        // A blank src_compare object is created only to obtain its entity type for the bulk load.
        DynamicObject compareObj = BusinessDataServiceHelper
                .newDynamicObject(("src_compare"));
        DynamicObject[] projectObjs = BusinessDataServiceHelper.load(pkIds, compareObj.getDynamicObjectType());
        for (DynamicObject projectObj : projectObjs) {
            long projectId = projectObj.getLong("id");
            // Keys are project ids as strings, matching how getBidChangeObjMap stores them; a Long
            // key would never match.
            if (null != bidChangeObjMap.get(String.valueOf(projectId))) {
                continue;
            }
            String result = SrcBidOpenFacade.bidAutoOpenVerify(projectObj);
            // Any verify result other than the literal "succed" is treated as failure text,
            // logged, and the project is skipped.
            if (!"succed".equals(result)) {
                BizLog.log(String.format(ResManager.loadKDString("%1$s--自动开标：自动开标校验失败，相关信息：%2$s",
                        "SrcBidAutoOpenService_1", "scm-src-common", new Object[0]),
                        this.getClass(), result));
                continue;
            }
            // 防止并发开标
            String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectId);
            // If the lock is held elsewhere, the project is skipped without waiting; it is not
            // unlocked here because this run never entered the try block.
            if (!SrcProjectLockUtil.tryLockProject(lockKey)) {
                continue;
            }
            try {
                // 开标、报价单释放
                QFilter packageFilter = new QFilter("billid", QCP.equals, projectId);
                // tecFilter and bizFilter carry identical conditions: the project's entries in
                // QUOTED status.
                QFilter tecFilter = new QFilter("project", QCP.equals, projectId)
                        .and("entrystatus", QCP.equals, ProjectStatusEnums.QUOTED.getValue());
                QFilter bizFilter = new QFilter("project", QCP.equals, projectId)
                        .and("entrystatus", QCP.equals, ProjectStatusEnums.QUOTED.getValue());
                boolean isPushScoreTask = false;
                boolean isSucced = true;
                // requiresNew gives these three steps their own transaction; an exception in any
                // of them marks it for rollback so none of their changes are kept.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // A false result here only appends its message and skips the scoring-task
                        // push; it does not roll back the transaction or stop the later steps.
                        isPushScoreTask = openBidDoc(tecFilter, bizFilter, message);
                        // A failed quote-bill release likewise only appends to message and leaves
                        // the transaction and later steps unaffected.
                        openQuoteBill(bizFilter, message);
                        // 开标状态设置
                        SrcBidOpenFacade.setPackageOpenStatus(projectObj, packageFilter);
                    } catch (Exception e) {
                        // The exception is added to the message, so failures of this kind are logged.
                        message.append(e.toString());
                        isSucced = false;
                        tx.markRollback();
                    }
                }
                // Project status, scoring push and synthCalculate run outside the transaction and
                // only if no exception occurred inside it; exceptions thrown here are caught below
                // and appended to message.
                if (isSucced) {
                    SrcBidOpenFacade.setProjectOpenStatus(projectId);
                    // 推送评审任务处理
                    if (isPushScoreTask) {
                        SrcBidOpenFacade.pushScoreTask(null, projectObj, "allopen",
                                Collections.emptyList());
                    }
                    SrcBidOpenFacade.synthCalculate("src_compare", projectId);
                }
            } catch (Exception e) {
                message.append(e.toString());
            } finally {
                // 释放锁
                SrcProjectLockUtil.unLockProject(lockKey);
            }
        }
        // One log entry covers every failure in this run; messages from different projects are
        // concatenated with no separator.
        if (message.length() > 0) {
            BizLog.log(String.format(ResManager.loadKDString("%1$s--自动开标：自动开标失败，相关信息：%2$s",
                    "SrcBidAutoOpenService_2", "scm-src-common", new Object[0]),
                    this.getClass(), message.toString()));
        }
    }

    private QFilter buildQFilter() {
        Date currentDate = TimeServiceHelper.now();
        // The node conditions form one OR group that is ANDed with the openstatus, stopbiddate and
        // isautoopen conditions, so a row must satisfy all three and sit at any one of the four
        // nodes.
        QFilter qfilters = new QFilter("openstatus", QCP.equals, "1");
        qfilters.and("stopbiddate", QCP.less_equals, currentDate);
        qfilters.and("isautoopen", QCP.equals, "1");
        // 如不在具体的业务节点内，不进行开标/报价处理
        // 评标
        QFilter nodeFilter = new QFilter("currentnode.number", QCP.equals,
                PdsBizNodeEnums.BIDASSESS.getValue());
        // 评审任务
        nodeFilter.or("currentnode.number", QCP.equals, PdsBizNodeEnums.SCORERTASK.getValue());
        // 比较
        nodeFilter.or("currentnode.number", QCP.equals, PdsBizNodeEnums.COMPARE.getValue());
        // 定标
        nodeFilter.or("currentnode.number", QCP.equals, PdsBizNodeEnums.DECISION.getValue());
        qfilters.and(nodeFilter);
        return qfilters;
    }

    private boolean openBidDoc(QFilter tecFilter, QFilter bizFilter, StringBuilder message) {
        Map<String, Object> resultMap = SrcBidOpenFacade.openBidDoc("allopen", tecFilter,
                bizFilter, null);
        // The cast unboxes the "succed" entry, so the facade must put a non-null Boolean under
        // that key.
        boolean isSucced = (Boolean) resultMap.get("succed");
        if (!isSucced) {
            message.append(resultMap.get("message"));
        }
        return isSucced;
    }

    private void openQuoteBill(QFilter bizFilter, StringBuilder message) {
        Map<String, Object> resultMap = SrcBidOpenFacade.openPurlist(bizFilter);
        boolean isSucced = (Boolean) resultMap.get("succed");
        if (!isSucced) {
            message.append(resultMap.get("message"));
        }
    }

    private Map<String, Object> getBidChangeObjMap(Object[] pkIds) {
        Map<String, Object> bidChangeObjMap = new HashMap<>(8);
        // 排除已经发起变更开标
        QFilter bidChangeFilter = new QFilter("project", QCP.in, pkIds);
        // Only bills using template SYS036 with billstatus B count; a second bill for the same
        // project overwrites the first, which is harmless since only key presence is checked.
        bidChangeFilter.and("template.number", QCP.equals, "SYS036");
        bidChangeFilter.and("billstatus", QCP.equals, "B");
        DynamicObjectCollection bidChangeCols = QueryServiceHelper.query("src_bidchange", "id,project",
                bidChangeFilter.toArray());
        for (DynamicObject bidChange : bidChangeCols) {
            bidChangeObjMap.put(String.valueOf(bidChange.getLong("project")), bidChange);
        }
        return bidChangeObjMap;
    }
}
