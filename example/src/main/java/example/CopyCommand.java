/*
 * Backs the copy subcommand: it opens a src_projectcopy form with no bill, puts the stored project
 * into the form's project field, runs the handlers registered under SrcCopyCompCreateCompEntry on
 * a context over that view, then copies through CopyHost and prints the view's record and the new
 * project's key.
 */
package example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.CopyHost;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Plugins;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * {@code copy PROJECT_ID}: the project copy. A copy form over the project lists its copyable components
 * (handlers under SrcCopyCompCreateCompEntry), then the project and the selected components are copied.
 */
public final class CopyCommand {

    private CopyCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() != 1 || !args.get(0).matches("\\d+") || Store.find("src_project", Long.valueOf(args.get(0))) == null) {
            throw new Main.UsageException("copy needs the id of a stored src_project");
        }
        FormView view = FormHost.open("src_projectcopy", null, null, null);
        // Setting the project before the extension point runs means the handlers find it in the
        // view's data entity.
        view.getModel().getDataEntity().set("project", Store.find("src_project", Long.valueOf(args.get(0))));
        ExtPluginContext context = ExtPluginFactory.createContext(view, "copy", false);
        ExtPluginFactory.executeExtplugin("SrcCopyCompCreateCompEntry", context, true);
        System.out.println("handlers: " + String.join(",", Plugins.classNames("SrcCopyCompCreateCompEntry")));
        DynamicObject target = CopyHost.copy(view);
        view.record().forEach(System.out::println);
        System.out.println("new project: " + target.getPkValue());
    }
}
