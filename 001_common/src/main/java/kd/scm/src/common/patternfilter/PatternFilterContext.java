/*
 * Plain holder that getSchemeFilter fills before handing it to each filter plugin: the view, the
 * project found through the parent view (which may be null), and the view's own data entity as the
 * rule.
 */
package kd.scm.src.common.patternfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 格式预定过滤上下文：当前视图、项目与规则对象
 */
public class PatternFilterContext {

    private IFormView view;
    private DynamicObject projectObj;
    private DynamicObject ruleObj;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }
}
