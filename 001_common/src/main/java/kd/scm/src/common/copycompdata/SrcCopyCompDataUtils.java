/*
 * Queries the enabled plugins of group SYS41 in pds_extplugin, sorted by order. It returns the
 * distinct component keys taken from their numbers, in first-seen order, as a new mutable list.
 */
package kd.scm.src.common.copycompdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description：采购变更复制采购组件的工具类
 */
public class SrcCopyCompDataUtils {

    /**
     * 
     * 方法描述：获取支持采购变更能复制的组件key集合
     * @return: java.util.List<java.lang.String>
     */
    public static List<String> getValidCompKeyList(){
        // 获取已启用组件集合
        QFilter qfilter = new QFilter("group.number", "=", "SYS41");
        qfilter.and("enable", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_extplugin", "number", qfilter.toArray(), "order");

        List<String> compKeyList = new ArrayList<>(rows.size());
        Set<String> compKeySet = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            // For a number "a|src_x|b" the key is "src_x"; numbers without "|" are skipped, and a
            // key that repeats is added only once.
            String[] compKeys = row.getString("number").split("\\|");
            if(compKeys.length>1 && compKeySet.add(compKeys[1])){
                compKeyList.add(compKeys[1]);
            }
        }
        return compKeyList;
    }
}
