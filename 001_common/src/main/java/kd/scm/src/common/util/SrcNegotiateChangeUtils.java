/*
 * Finds the quote bills tied to a negotiation bill by matching its project id and its turns value,
 * comparing turns as a string. Only the deadline field of each match is loaded.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 议价单变更的公共方法
 */
public class SrcNegotiateChangeUtils {

    /**
     * 议价单的报价单：同一项目、同一议价轮次的报价单
     *
     * @param negotiateObj 议价单
     * @return 报价单
     */
    public static DynamicObject[] getQuotebillObjs(DynamicObject negotiateObj) {
        QFilter qfilter = new QFilter("project", "=", negotiateObj.getLong("project.id"));
        qfilter.and("turns", "=", negotiateObj.getString("turns"));
        return BusinessDataServiceHelper.load("tnd_quotebill", "deadline", qfilter.toArray());
    }
}
