/*
 * Read-only checks used during bid opening. They report offline scoring from the project settings,
 * manual base-value entry from the review scheme, and whether a technical opening also starts the
 * business qualification review, judged from the bill template's components.
 */
package kd.scm.src.common.bidopen;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 开标的公共方法
 */
public class SrcBidOpenUtils {

    /**
     * 线下评分：项目的评分方式(projectf7.scoretype)为 2
     */
    public static boolean isOfflineScore(long projectId) {
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        // A missing project reads as not offline.
        return projectObj != null && "2".equals(projectObj.getString("projectf7.scoretype"));
    }

    /**
     * 基准值是否手工录入：评审方案的基准值方式(basevaluetype)为 1 手工录入
     *
     * @param billObj   单据
     * @param schemeObj 评审方案
     * @return 是否手工录入
     */
    public static boolean isManualBidBaseValue(DynamicObject billObj, DynamicObject schemeObj) {
        // A null scheme counts as not manual.
        return null != schemeObj && "1".equals(schemeObj.getString("basevaluetype"));
    }

    /**
     * 技术开标即开始商务资审：技术开标，且单据的模板有商务资审(src_aptitudeaudit2)组件
     */
    public static boolean isAptitudeAudit2Open(IFormView view, String opKey) {
        // Only the tecopen operation qualifies, and the template is read from the view's current
        // data entity.
        return "tecopen".equals(opKey)
                && TemplateUtil.getAllCompKeyListByTplEntry(view.getModel().getDataEntity()).contains("src_aptitudeaudit2");
    }
}
