/*
 * Reads a project's winning rules and decision results: whether order ratios must be checked, how
 * many winners each rule level allows, and how many winning purchase-list rows each package and
 * item has. It also formats rank numbers. The rule record is loaded by the project's own id, so a
 * project without a rule record gives false or an empty map.
 */
package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 定标规则的公共方法
 */
public class SrcWinruleUtils {

    /**
     * 定标规则设置中是否校验份额（项目规则 src_project_rule 与项目同 id，字段 isvalidateratio）
     */
    public static boolean isNeedValidateOrderRatio(long projectId) {
        DynamicObject ruleObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_rule");
        return null != ruleObj && ruleObj.getBoolean("isvalidateratio");
    }

    /**
     * 名次序号：补零到两位时 1 为 "01"，10 为 "10"
     */
    public static String formatInt(int index, boolean isFillZero) {
        return isFillZero ? String.format("%02d", index) : String.valueOf(index);
    }

    /**
     * 中标原则的中标供应商数量：项目 id（项目规则表头 winerqty），规则分录的标的 id 或标段 id（分录 winerqty）
     */
    public static Map<Long, Integer> getWinruleWinerQtyMap(long projectId) {
        Map<Long, Integer> qtyMap = new HashMap<>();
        DynamicObject ruleObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_rule");
        if (null == ruleObj) {
            return qtyMap;
        }
        // The header quantity is keyed by the project id, and entry quantities by item or package
        // ids, all in the same map.
        qtyMap.put(projectId, ruleObj.getInt("winerqty"));
        for (DynamicObject row : ruleObj.getDynamicObjectCollection("entryentity")) {
            // An entry with an item uses the item id, otherwise its package id; an entry with
            // neither gives 0 and is skipped by the check below.
            long id = row.getLong("purlist.id") > 0 ? row.getLong("purlist.id") : row.getLong("package.id");
            if (id > 0) {
                qtyMap.put(id, row.getInt("winerqty"));
            }
        }
        return qtyMap;
    }

    /**
     * 定标的中标供应商数量：项目采购清单中标行（result 为 1）按 "标段id|标的id|标段名称|物料名称" 计数，无标段时标段名称为 ByItem
     */
    public static Map<String, Integer> getDecisionWinerQtyMap(long projectId) {
        QFilter qFilter = new QFilter("project", "=", projectId).and("result", "=", "1");
        Map<String, Integer> qtyMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "package.id,purlist,package.packagename,materialnane", qFilter.toArray())) {
            // Rows without a package get the fixed name ByItem, so package 0, item 31 and material
            // M give the key "0|31|ByItem|M", and merge adds 1 for every row with that key.
            String packageName = row.getLong("package.id") == 0 ? "ByItem" : row.getString("package.packagename");
            String key = row.getLong("package.id") + "|" + row.getLong("purlist") + "|" + packageName + "|" + row.getString("materialnane");
            qtyMap.merge(key, 1, Integer::sum);
        }
        return qtyMap;
    }
}
