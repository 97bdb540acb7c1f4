/*
 * Finds child component pages of a form and reads their data. A component's page id is looked up
 * in `SrcAppCache` by component name and then resolved with `view.getView`. `getComponentObj`
 * builds on `getComponentView` and returns null at any missing step. Also reads the parent bill's
 * management type with a default of "1", and gives a component's title from its enabled
 * registration or its entity display name.
 */
package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 组件操作工具类
 */
public class SrcComponentUtil {

    /**
     * 获取实体页面组件的目标视图
     *
     * @param componentName 组件名称
     * @param view          实体主页面
     * @return 组件目标视图
     */
    public static IFormView getComponentView(final IFormView view,
                                             final String componentName) {

        // 获取组件所在的pageid
        String componentPageId = (String) SrcAppCache.get(componentName, String.class,
                view);
        // No cached page id means the component page cannot be found, so callers get null.
        if (componentPageId == null) {
            return null;
        }
        // 获取组件页面视图
        IFormView componentView = view.getView(componentPageId);
        if (componentView == null) {
            return null;
        }
        return componentView;
    }

    /**
     * 获取实体页面组件数据对象
     *
     * @param componentName
     * @param view
     * @return
     */
    public static DynamicObject getComponentObj(final IFormView view,
                                                final String componentName) {

        IFormView componentView = SrcComponentUtil.getComponentView(view, componentName);
        if (componentView == null) {
            return null;
        }
        // `getDataEntity(true)` is called with the argument `true`.
        DynamicObject componentObj = componentView.getModel().getDataEntity(true);
        if (componentObj == null) {
            return null;
        }
        return componentObj;

    }

    /**
     * 返回父页面单据的管理类型（默认为1）
     *
     * @param view 主实体视图
     * @return 管理类型（默认为1）
     */
    public static String getManagetype(final IFormView view) {
        // "1" is returned when there is no parent view, or when every property path below throws.
        String manageType = "1";
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            return manageType;
        }
        DynamicObject obj = parentView.getModel().getDataEntity();
        // Each property path is tried in turn, and a path that throws on this entity falls to the
        // next one. The order is `managetype` (or `projectid.managetype` on `src_scoreassist`),
        // then `project.managetype`, then `projectf7.managetype`.
        try {
            if ("src_scoreassist".equals(parentView.getEntityId())) {
                manageType = obj.getString("projectid.managetype");
            } else {
                manageType = obj.getString("managetype");
            }
        } catch (Exception e) {
            try {
                manageType = obj.getString("project.managetype");
            } catch (Exception exe) {
                try {
                    manageType = obj.getString("projectf7.managetype");
                } catch (Exception ex) {
                }
            }
        }

        return manageType;

    }

    public static String getCompTitleByBidComp(String entityKey, String compKey) {

        // Only enabled registrations are searched. A null `entityKey` or `compKey` drops that
        // condition.
        QFilter bidCompfilter = new QFilter("enable", "=", "1");
        if (null != entityKey) {
            bidCompfilter.and("biznode.bizobject", "=", entityKey);
        }
        if (null != compKey) {
            bidCompfilter.and("bizobject.number", "=", compKey);
        }
        DynamicObject bidComp = BusinessDataServiceHelper.loadSingle("pds_compreg",
                "id,name", new QFilter[]{bidCompfilter});
        String title = "";
        if (null != bidComp) {
            title = bidComp.getString("name");
        } else {
            // With no registration found, the title falls back to the display name of the entity
            // whose key is `compKey`.
            MainEntityType type = MetadataServiceHelper.getDataEntityType(compKey);
            title = type.getDisplayName().toString();
        }
        return title;
    }
}
