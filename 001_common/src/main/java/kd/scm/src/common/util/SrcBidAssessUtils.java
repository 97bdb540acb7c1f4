package kd.scm.src.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 评标的公共方法
 */
public class SrcBidAssessUtils {

    /**
     * 是否排除商务指标：项目评标设置（src_bidopen_config，与项目同id）未勾选专家评商务分（isbizscore）时，商务分不由评委评
     *
     * @param billObj 项目或与项目同id的单据
     * @return
     */
    public static boolean isNeedExcludeBizIndex(DynamicObject billObj) {
        DynamicObject cfgObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(billObj), "src_bidopen_config");
        return null != cfgObj && !cfgObj.getBoolean("isbizscore");
    }

    /**
     * 未完成评标的评委：项目评分明细（src_scoreanalyse）中还有未评分行的评委名称，以逗号分隔；没有时为空串
     *
     * @param projectId 项目id
     * @return
     */
    public static String getUnFinishScorer(long projectId) {
        QFilter qFilter = new QFilter("project", "=", projectId).and("scored", "=", "0");
        Set<String> names = new LinkedHashSet<>();
        QueryServiceHelper.query("src_scoreanalyse", "scorer.name", qFilter.toArray())
                .forEach(row -> names.add(row.getString("scorer.name")));
        return String.join(",", names);
    }
}
