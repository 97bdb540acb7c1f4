/*
 * In return-bid mode, clears the scoring work of the suppliers whose tender bills are being
 * returned. Their src_scoretask records for the project get business status "E", and their rows in
 * three result entities are deleted. Supplier ids come from the tender bill references on the
 * src_retender component's entry rows. The update and the deletes run one after another with no
 * result checks, and the default result is returned.
 */
package kd.scm.src.common.change;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @description 采购重新投标变更的变更服务，处理投标人打分相关单据。
 */
public class SrcRetenderUpdateScoreStatus implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject compObj = getCompObj(handleEvent, "src_retender");

        //仅退回投标场合处理评分任务及评分结果
        if (!compObj.getBoolean("isreturnbid")) {
            return result;
        }
        long projectId = handleEvent.getObj().getLong("project.id");
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");

        // Each row's tender bill gives its supplier; the set keeps one copy when a supplier
        // appears on several rows.
        Set<Long> supplierIds = rows.stream().map(e -> e.getLong("tenderid.supplier.id")).collect(Collectors.toSet());
        updateScoreTaskStatus(projectId, supplierIds, "src_scoretask");
        deleteScoreResult(projectId, supplierIds, "src_bidassess_tec");
        deleteScoreResult(projectId, supplierIds, "src_aptituderesultf7");
        deleteScoreResult(projectId, supplierIds, "src_aptituderesult2f7");

        return result;

    }

    /**
     * 将指定供应商的评分任务业务状态置为【E】。
     */
    public void updateScoreTaskStatus(long projectId, Set<Long> supplierIds, String entityName) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", "in", supplierIds);
        // Records already at "E" are left out, so a rerun finds nothing and returns before saving.
        qfilters.and("bizstatus", "!=", "E");

        // Only bizstatus is loaded, as it is the only field changed.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName,
                "bizstatus", qfilters.toArray());
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("bizstatus", "E");
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    /**
     * 删除索引表的数据。
     */
    public void deleteIndexF7(long projectId) {
        // Removes every src_indexf7 row whose billid is the project id, for all suppliers at once.
        QFilter indexfilter = new QFilter("billid", "=", projectId);
        DeleteServiceHelper.delete("src_indexf7", indexfilter.toArray());
    }

    /**
     * 删除指定供应商的评分结果数据。
     */
    public void deleteScoreResult(long projectId, Set<Long> supplierIds, String entityName) {
        // The supplier is matched through each result row's scoretask reference, while billid
        // holds the project id.
        QFilter qfilters = new QFilter("billid", "=", projectId);
        qfilters.and("scoretask.supplier", "in", supplierIds);
        DeleteServiceHelper.delete(entityName, qfilters.toArray());
    }
}
