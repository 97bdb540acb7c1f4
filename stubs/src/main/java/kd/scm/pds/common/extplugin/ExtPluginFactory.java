// Stand-in for the sibling library: runs the handlers registered under an extension point name
// (plugins.properties, see kd.bos.stub.Plugins) in their order, and builds contexts from a view or a bill.
package kd.scm.pds.common.extplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Plugins;

public class ExtPluginFactory {

    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /** The context of the view's bill; with loadProject, also its project (src_project). */
    public static ExtPluginContext createContext(IFormView view, String operationKey, boolean loadProject) {
        ExtPluginContext context = contextOf(view.getModel().getDataEntity(), operationKey, loadProject);
        context.setView(view);
        context.setEntityId(view.getEntityId());
        return context;
    }

    /**
     * Stand-in internals: the context of a bill. Its project is the bill's "project" reference, or the
     * bill itself by id (component bills share the project's id).
     */
    public static ExtPluginContext contextOf(DynamicObject billObj, String operationKey, boolean loadProject) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        context.setEntityId(billObj.getDataEntityType().getName());
        context.setOperationKey(operationKey);
        long projectId = billObj.getLong("project.id");
        context.setProjectId(projectId == 0L ? billObj.getPkValue() : projectId);
        if (loadProject) {
            context.setProjectObj(BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_project"));
        }
        return context;
    }

    /** Runs the registered handlers in order; with stopOnFail, none after one that failed the context. */
    public static void executeExtplugin(String name, ExtPluginContext context, boolean stopOnFail) {
        for (IExtPluginHandler handler : Plugins.instances(name, IExtPluginHandler.class)) {
            handler.process(context);
            if (stopOnFail && !context.isSucced()) {
                return;
            }
        }
    }

    /** As above; when nothing is registered under the name, the default class runs. */
    public static void executeExtplugin(String name, ExtPluginContext context, boolean stopOnFail, String defaultClassName) {
        if (!Plugins.classNames(name).isEmpty()) {
            executeExtplugin(name, context, stopOnFail);
            return;
        }
        try {
            ((IExtPluginHandler) Class.forName(defaultClassName).getDeclaredConstructor().newInstance()).process(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + defaultClassName, e);
        }
    }

    /** New instances of the classes registered under the name (none registered: an empty list). */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstancesSingle(String name, Object param) {
        return (List<T>) Plugins.instances(name, Object.class);
    }

    /** The first registered instance, or null. */
    public Object getExtPluginInstanceSingle(String name, Object param) {
        List<Object> instances = getExtPluginInstancesSingle(name, param);
        return instances.isEmpty() ? null : instances.get(0);
    }
}
