package kd.scm.src.common.util;

import kd.bos.form.IFormView;

/**
 * 组件页面的源单缓存
 */
public class SrcSaveDate2CacheUtil {

    /**
     * 组件页面在源单页面中打开时，把组件页面的pageId记入源单页面的缓存（键为组件标识）
     *
     * @param view       组件页面
     * @param compKey    组件标识，如 src_biddoc_src
     * @param billEntity 源单标识，如 src_project
     */
    public static void saveDate2Cache(IFormView view, String compKey, String billEntity) {
        IFormView parentView = view.getParentView();
        if (parentView != null && billEntity.equals(parentView.getEntityId())) {
            SrcAppCache.put(compKey, view.getPageId(), parentView);
        }
    }
}
