package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
