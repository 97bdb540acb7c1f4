/*
 * Static checks and helpers for bid evaluation. They are based on a bill's opentype and entity
 * name, the project's bid-open config, and score detail rows.
 */
package kd.scm.src.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 评标的公共方法
 */
public class SrcBidAssessUtils {

    /** 开标顺序：技术与商务分开并行开标 */
    private static final String PARALLEL_OPEN = "3";

    /**
     * 并行开标时的技术评标：评标单(src_bidassess)评非成本类指标
     */
    public static boolean isParallelOpenTec(DynamicObject billObj) {
        // True only when opentype is 3 and the bill's entity is src_bidassess. The same opentype
        // on src_compare is handled by isParallelOpenBiz instead.
        return PARALLEL_OPEN.equals(billObj.getString("opentype"))
                && "src_bidassess".equals(billObj.getDataEntityType().getName());
    }

    /**
     * 并行开标时的商务评标：比价单(src_compare)评成本类指标
     */
    public static boolean isParallelOpenBiz(DynamicObject billObj) {
        return PARALLEL_OPEN.equals(billObj.getString("opentype"))
                && "src_compare".equals(billObj.getDataEntityType().getName());
    }

    /**
     * 先技术后商务串行开标(2)时，评标单与比价单按指标类型分开评
     */
    public static boolean isNeedIndexTypeControl(DynamicObject billObj) {
        return "2".equals(billObj.getString("opentype"));
    }

    /**
     * 是否排除商务指标：项目评标设置（src_bidopen_config，与项目同id）未勾选专家评商务分（isbizscore）时，商务分不由评委评
     *
     * @param billObj 项目或与项目同id的单据
     * @return
     */
    public static boolean isNeedExcludeBizIndex(DynamicObject billObj) {
        // The config is loaded by the bill's own pk, so the bill must share the project's id. With
        // no config, this returns false.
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
        // LinkedHashSet drops repeated names and keeps first-seen order: unscored rows for A, B, A
        // give "A,B", and no rows give "".
        QueryServiceHelper.query("src_scoreanalyse", "scorer.name", qFilter.toArray())
                .forEach(row -> names.add(row.getString("scorer.name")));
        return String.join(",", names);
    }

    /**
     * 查看评标结果：本单（与项目同id）的商务汇总结果列表（src_bidassess_biz）
     *
     * @param view 评标、资审或比价页面
     */
    public static void openBidAssessResult(IFormView view) {
        // Filters the list to rows whose billid equals the pk of the current form's data.
        QFilter filter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        OpenFormUtils.openListPage(view, "src_bidassess_biz", ShowType.MainNewTabPage, null, filter, null);
    }
}
