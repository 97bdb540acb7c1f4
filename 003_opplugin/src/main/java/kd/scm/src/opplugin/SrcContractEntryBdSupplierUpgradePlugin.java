/*
 * Fills fbdsupplierid in t_src_contractentry_a by parsing the supplier number held on the matching
 * t_src_contractentry row. beforeExecuteSqlWithResult wraps upgrade and turns any exception into a
 * failed result and a KDBizException. upgrade collects the ids of rows still at 0 with a supplier
 * number and walks them in pages of 200. For each page, callProjectIdUpgradePlugin builds
 * id-to-number pairs and updateData writes them in one batch. Progress text builds up in one
 * StringBuilder and ends in the log or the error info.
 */
package kd.scm.src.opplugin;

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
import kd.bos.util.StringUtils;

/**
 * 根据签约分录(采购清单)的供应商编码升级供应商库(bd_supplier)字段
 */
public class SrcContractEntryBdSupplierUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SrcContractEntryBdSupplierUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String curIteration, String dbRouteKey, String fileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行寻源管理-签约分录(采购清单)-供应商库(bd_supplier)升级","SrcContractEntryBdSupplierUpgradePlugin_0","scm-src-opplugin"));
            upgrade(pProcessInfo, dbRouteKey);
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级执行完毕","SrcContractEntryBdSupplierUpgradePlugin_1","scm-src-opplugin")).toString());
        } catch (Exception ex) {
            // Error info keeps the progress gathered so far plus the exception message; a supplier
            // number that is not a plain long ends up here through the NumberFormatException
            // thrown by Long.parseLong.
            result.setErrorInfo(pProcessInfo.append(ex.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据升级执行异常","SrcContractEntryBdSupplierUpgradePlugin_2","scm-src-opplugin");
            logger.error(errorInfo, ex);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    private boolean upgrade(StringBuilder pProcessInfo, String dbRouteKey) {
        int pageSize = 200;
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        // Picks only rows whose fbdsupplierid is still 0 and whose supplier number is neither
        // empty nor a single space, so a rerun skips rows already filled.
        String sqlAll = "select a.fentryid from t_src_contractentry_a a join " +
                " t_src_contractentry b on a.fentryid = b.fentryid and a.fbdsupplierid=0 and"+
                " b.fsuppliernumber<>'' and b.fsuppliernumber<>' '";
        try (DataSet dataSet = DB.queryDataSet("SrcContractEntryBdSupplierUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll, null)) {
            List<Object> idList = new ArrayList<>();
            dataSet.forEach((row) -> {
                idList.add(row.getLong("fentryid"));
            });
            pProcessInfo.append(ResManager.loadKDString("获取总数据量","SrcContractEntryBdSupplierUpgradePlugin_3","scm-src-opplugin")).append(idList.size()).append("\n");
            int count = idList.size();
            // Rounds the page count up; for example 401 ids give 2 full pages plus 1, so 3 pages,
            // the last holding one id.
            int totalPages =  count / pageSize;
            if ((count % pageSize) != 0) {
                totalPages += 1;
            }
            for (int i = 0; i < totalPages; i++) {
                List<Object> subIdList;
                if (((i + 1) * pageSize) > idList.size()) {
                    subIdList = idList.subList(i * pageSize, idList.size());
                } else {
                    subIdList = idList.subList(i * pageSize, (i + 1) * pageSize);
                }
                if (subIdList.isEmpty()) {
                    continue;
                }
                String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
                // The page query does not repeat the supplier-number filter, so
                // callProjectIdUpgradePlugin drops empty numbers itself.
                String sql = "select a.fentryid,b.fsuppliernumber from t_src_contractentry_a a join " +
                        "t_src_contractentry b on a.fentryid = b.fentryid and a.fentryid in (" + ids + ") ";
                Map<Long, Long> sqlParms = callProjectIdUpgradePlugin(dbRoute, sql);
                dbRoute = new DBRoute(dbRouteKey);
                List<Object[]> parms = new ArrayList<>(sqlParms.size());
                for (Map.Entry<Long, Long> entry : sqlParms.entrySet()) {
                    Object[] parm = new Object[2];
                    // Order matches the update's placeholders: the parsed supplier id first, then
                    // the entry id.
                    parm[0] = entry.getValue();
                    parm[1] = entry.getKey();
                    parms.add(parm);
                }
                // A page that yields no pairs ends the whole run with true, so later pages are
                // skipped.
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
     * Maps entry id to the supplier number parsed as a long. It skips empty numbers but parses any
     * other text as is, so a number with letters or spaces throws and aborts the run.
     */
    private Map<Long, Long> callProjectIdUpgradePlugin(DBRoute dbRoute, String sql) {
        Map<Long, Long> sqlParms = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("SrcContractEntryBdSupplierUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String suppliernumber = row.getString("fsuppliernumber");
                    if(StringUtils.isNotEmpty(suppliernumber)){
                        sqlParms.put(row.getLong("fentryid"), Long.parseLong(suppliernumber));
                    }
                }
            }
        }
        return sqlParms;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        // Writes the supplier number's parsed value straight into fbdsupplierid for each entry id.
        String updSql = "update t_src_contractentry_a set fbdsupplierid = ? where fentryid = ?";
        DB.executeBatch(dbRoute, updSql, parms);
    }
}
