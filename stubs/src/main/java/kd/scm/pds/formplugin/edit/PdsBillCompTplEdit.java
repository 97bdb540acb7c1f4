// Stand-in for the sibling library: base of a bill whose template lays out component pages, and the template
// form's opening of those pages (openComponents, which the form host runs for every stored bill it opens).
package kd.scm.pds.formplugin.edit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Plugins;
import kd.scm.pds.common.util.TemplateUtil;

public class PdsBillCompTplEdit extends AbstractBillPlugIn {

    /** The keys the bill's plug-ins read a component page's id by, where it is not the component's key. */
    private static final Map<String, String> CACHE_KEYS = Map.of("src_project_base", "baseinfopageid", "src_vie_rule", "vierulepageid");

    /**
     * Opens under the bill's view each component page of its template that has stored data, with the form
     * plug-ins registered under the component's key (a page's own plug-in caches its page id); the id of a page
     * without one is cached on the bill's view, in the app cache "src" after the view's entity and page id.
     */
    public static void openComponents(FormView view) {
        for (String compKey : TemplateUtil.getAllCompKeyListByTplEntry(view.getModel().getDataEntity())) {
            DynamicObject compObj = compKey == null ? null : TemplateUtil.getCompData(view.getModel().getDataEntity(), compKey);
            if (compObj != null) {
                List<AbstractFormPlugin> plugins = Plugins.instances(compKey, AbstractFormPlugin.class);
                FormView page = FormHost.open(compKey, compObj.getPkValue(), new HashMap<>(), view, plugins.toArray(new AbstractFormPlugin[0]));
                if (plugins.isEmpty()) {
                    AppCache.get("src").put(view.getEntityId() + view.getPageId() + CACHE_KEYS.getOrDefault(compKey, compKey), page.getPageId());
                }
            }
        }
    }
}
