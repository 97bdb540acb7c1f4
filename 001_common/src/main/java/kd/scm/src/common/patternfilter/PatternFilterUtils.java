/*
 * Finds the review scheme for a settings page. getSchemeFilter builds a context, asks every
 * registered IPatternFilter plugin for a condition and ANDs the non-null ones together.
 * setSchemeDefaultValue runs only when the scheme field is empty and uses that filter to pick the
 * first matching src_pattern in the given sort order.
 */
package kd.scm.src.common.patternfilter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 评审方案（格式预定 src_pattern）的过滤：按接口名 IPatternFilter 注册的过滤插件依次给出条件
 */
public class PatternFilterUtils {

    /**
     * 页面评审方案的过滤条件：各过滤插件的条件（与），没有时为 null
     *
     * @param view 评审设置页面（父页面为项目或项目下的单据）
     * @return 过滤条件
     */
    public static QFilter getSchemeFilter(IFormView view) {
        PatternFilterContext context = new PatternFilterContext();
        context.setView(view);
        context.setProjectObj(getProjectObj(view));
        context.setRuleObj(view.getModel().getDataEntity());
        QFilter result = null;
        // Plugins are called in the order the factory returns them, and all of them share one
        // context object.
        List<IPatternFilter> filters = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(IPatternFilter.class.getSimpleName(), null);
        for (IPatternFilter filter : filters) {
            Map<String, Object> filterMap = filter.getQFilter(context);
            // A plugin may return null or a map without qfilter; either case adds nothing to the
            // result.
            QFilter qFilter = null == filterMap ? null : (QFilter) filterMap.get("qfilter");
            if (null != qFilter) {
                // For example, plugins returning A, null and B give A and B; when no plugin gives
                // a condition the result stays null.
                result = null == result ? qFilter : result.and(qFilter);
            }
        }
        return result;
    }

    /**
     * 评审方案为空时取符合过滤条件的第一个方案（按匹配字段、优先级、修改时间）
     *
     * @param view 评审设置页面
     */
    public static void setSchemeDefaultValue(IFormView view) {
        if (null != view.getModel().getValue("scheme")) {
            return;
        }
        QFilter filter = getSchemeFilter(view);
        // A null filter passes no conditions to load, so every scheme is a candidate. The sort
        // prefers higher matchfield, then lower priority value, then the most recent modification.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("src_pattern", "id", null == filter ? null : filter.toArray(),
                "matchfield desc,priority,modifytime desc");
        if (schemes.length > 0) {
            // Only the top-ranked scheme is set; nothing changes when no scheme matches.
            view.getModel().setValue("scheme", schemes[0]);
        }
    }

    /**
     * 页面的项目：父页面单据的项目（projectf7/project），否则与父页面单据同 id 的项目
     */
    private static DynamicObject getProjectObj(IFormView view) {
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            return null;
        }
        DynamicObject billObj = parentView.getModel().getDataEntity();
        // projectf7 takes precedence over project when both are set.
        DynamicObject projectObj = null != billObj.getDynamicObject("projectf7") ? billObj.getDynamicObject("projectf7") : billObj.getDynamicObject("project");
        // Without either reference, the parent bill is taken to be a project itself and is loaded
        // by its own id from src_project.
        return BusinessDataServiceHelper.loadSingle(null == projectObj ? billObj.getPkValue() : projectObj.getPkValue(), "src_project");
    }
}
