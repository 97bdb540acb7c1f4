/*
 * Copies each application entry's freqqty2 value into its fdemandqty column in t_src_applyentry as
 * a one-off data upgrade. beforeExecuteSqlWithResult wraps upgrade, which reads every entry id and
 * walks them in pages of 200. For each page, callProjectIdUpgradePlugin reads id/quantity pairs
 * and updateData writes them back in one batch. Progress text builds up in a single StringBuilder
 * and ends up in the result's log, or in its error info when anything throws.
 */
package kd.scm.src.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将申请单分录（t_src_applyentry）的需求数量（freqqty2）更新到需求数量（fdemandqty）
 */
public class SrcApplyQtyUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SrcApplyQtyUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String curIteration, String dbRouteKey, String fileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行寻源管理-申请单-项目立项数据旧数据升级","SrcApplyQtyUpgradePlugin_0","scm-src-opplugin"));
            upgrade(pProcessInfo, dbRouteKey);
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级执行完毕","SrcApplyQtyUpgradePlugin_1","scm-src-opplugin")).toString());
        } catch (Exception ex) {
            // On failure the error info holds the progress gathered so far plus the exception
            // message; the exception is then logged and rethrown, so the caller sees the failure
            // even though the result object is filled in.
            result.setErrorInfo(pProcessInfo.append(ex.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据升级执行异常","SrcApplyQtyUpgradePlugin_2","scm-src-opplugin");
            logger.error(errorInfo, ex);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    /**
     * Always returns true when it finishes; failures surface only as exceptions to the caller.
     */
    private boolean upgrade(StringBuilder pProcessInfo, String dbRouteKey) {
        // 按每页200条分页处理
        int pageSize = 200;
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        // No filter is applied, so every entry row is rewritten, including rows whose fdemandqty
        // is already set.
        String sqlAll = "select fentryid from t_src_applyentry order by fentryid";
        try (DataSet dataSet = DB.queryDataSet("SrcApplyQtyUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll, null)) {
            List<Object> idList = new ArrayList<>();
            dataSet.forEach((row) -> {
                idList.add(row.getLong("fentryid"));
            });
            pProcessInfo.append(ResManager.loadKDString("获取总数据量","SrcApplyQtyUpgradePlugin_3","scm-src-opplugin")).append(idList.size()).append("\n");
            int count = idList.size();
            // Rounds the page count up; for example 450 ids give 450 / 200 = 2 full pages plus a
            // remainder of 50, so 3 pages.
            int totalPages =  count / pageSize;
            if ((count % pageSize) != 0) {
                totalPages += 1;
            }
            for (int i = 0; i < totalPages; i++) {
                List<Object> subIdList;
                // Only the last page can be short; in the 450 example, i = 2 takes ids 400 to 449.
                if (((i + 1) * pageSize) > idList.size()) {
                    subIdList = idList.subList(i * pageSize, idList.size());
                } else {
                    subIdList = idList.subList(i * pageSize, (i + 1) * pageSize);
                }
                if (subIdList.isEmpty()) {
                    continue;
                }
                // The ids are longs read back from the database, so they are joined as bare
                // numeric literals into the IN list.
                String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
                String sql = "select fentryid,freqqty2 from t_src_applyentry  where fentryid in (" + ids + ")  order by fentryid";
                // 查询已有数据，并处理
                Map<Long, BigDecimal> sqlParms = callProjectIdUpgradePlugin(dbRoute, sql);
                dbRoute = new DBRoute(dbRouteKey);
                List<Object[]> parms = new ArrayList<>(sqlParms.size());
                for (Map.Entry<Long, BigDecimal> entry : sqlParms.entrySet()) {
                    // Order must match the update's placeholders: the quantity fills fdemandqty
                    // first, then the id fills the where clause.
                    Object[] parm = new Object[2];
                    parm[0] = entry.getValue();
                    parm[1] = entry.getKey();
                    parms.add(parm);
                }
                // A page with no rows ends the whole run with true, so any pages after it are not
                // processed.
                if (parms.isEmpty()) {
                    return true;
                }
                // 回写
                updateData(dbRoute, parms);
            }
            return true;
        }
    }

    /**
     * Maps each entry id to its freqqty2. Being a HashMap, it keeps no row order and keeps one
     * value per id.
     */
    private Map<Long, BigDecimal> callProjectIdUpgradePlugin(DBRoute dbRoute, String sql) {
        Map<Long, BigDecimal> sqlParms = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("SrcApplyQtyUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    sqlParms.put(row.getLong("fentryid"), row.getBigDecimal("freqqty2"));
                }
            }
        }
        return sqlParms;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        String updSql = "update t_src_applyentry set fdemandqty = ? where fentryid = ?";
        DB.executeBatch(dbRoute, updSql, parms);
    }
}
