/*
 * Keeps per-page values in the "src" application cache and finds sibling component views through
 * page ids stored there. put and get prefix every key with the view's entity id followed by its
 * page id, so two open pages using the same key do not collide. getOtherCompObjByCache reads a
 * component page id cached under the parent view and returns that component's data entity.
 */
package kd.scm.src.common.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

public class SrcAppCache {

    private static IAppCache cache = AppCache.get("src");

    /**
     * 缓存应用数据
     *
     * @param key
     * @param value
     * @param view
     */
    public static void put(String key, Object value, IFormView view) {
        String pageKey = initPageKey(view);
        // A null view gives an empty prefix, so the value is silently not stored.
        if (StringUtils.isNotEmpty(pageKey)) {
            cache.put(pageKey + key, value);
        }
    }

    /**
     * 获取应用缓存数据
     *
     * @param key
     * @param view
     * @return
     */
    public static <T> T get(String key, Class<T> paramClass, IFormView view) {
        String pageKey = initPageKey(view);
        if (StringUtils.isNotEmpty(pageKey)) {
            // Any failure while reading or converting the cached value returns null, the same
            // result as a missing key.
            try {
                return cache.get(pageKey + key, paramClass);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 获取表单pageId做为缓存key
     *
     * @param view
     * @return
     */
    private static String initPageKey(IFormView view) {
        String pageKey = "";
        if (Objects.nonNull(view)) {
            // Example: entity "src_project" on page "p1" gives the prefix "src_projectp1".
            pageKey = view.getEntityId() + view.getPageId();
        }
        return pageKey;
    }

    /**
     * 获得既是单据对应的组建pageid的key
     *
     * @param view
     * @param entityKey
     * @param pkVal
     * @return
     */
    public static String getCacheOpenedPageIdKey(IFormView view, String entityKey, Object pkVal) {
        // Returns "" when there is no main view. Otherwise it builds
        // appId_mainPageId_entityKey_pk, with appId defaulting to "src"; for example
        // "src_m1_src_project_100".
        IFormView mainView = view.getMainView();
        if (null == mainView) {
            return "";
        }
        String appId = view.getFormShowParameter().getAppId();
        appId = StringUtils.isNull(appId) ? "src" : appId;
        final StringBuilder cacheKeySb = new StringBuilder();
        cacheKeySb.append(appId).append("_").append(mainView.getPageId()).append("_").append(entityKey)
                .append("_").append(pkVal);
        return cacheKeySb.toString();
    }

    /**
     * 根据父页面缓存的组件pageId，获得对应组件的dataObj
     *
     * @param currCompView
     * @param cachePageId
     * @param compKey
     * @return
     */
    public static DynamicObject getOtherCompObjByCache(IFormView currCompView, String cachePageId, String compKey) {
        if (null == currCompView) {
            return null;
        }
        IFormView parentView = currCompView.getParentView();
        if (null == parentView) {
            return null;
        }
        // An explicit cachePageId takes precedence. compKey is mapped only for the three listed
        // components, and any other compKey with a null cachePageId returns null.
        if (null == cachePageId && null != compKey) {
            switch (compKey) {
                case "src_project_base":
                    // 基础信息页签
                    cachePageId = "baseinfopageid";
                    break;
                case "src_project_rule":
                    // 评审定标规则
                    cachePageId = "winrulepageid";
                    break;
                case "src_vie_rule":
                    // 询价评分规则
                    cachePageId = "vierulepageid";
                    break;
                default:
                    break;
            }
        }
        if (null == cachePageId) {
            return null;
        }
        // The lookup uses the parent view's prefix, so the component page id must have been put
        // together with the parent view.
        String compPageId = SrcAppCache.get(cachePageId, String.class, parentView);
        if (StringUtils.isEmpty(compPageId)) {
            return null;
        }

        IFormView compView = parentView.getView(compPageId);
        if (!Objects.isNull(compView) && null != compView.getModel()) {
            // Errors while reading the component's data are reported as null.
            try {
                return compView.getModel().getDataEntity(true);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

}
