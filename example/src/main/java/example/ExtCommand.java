package example;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;
import kd.bos.stub.Plugins;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * {@code ext NAME --bill ENTITY:ID [--op KEY] [--parent FORMID:ID] [--rows N,N]}: runs the handlers of an
 * extension point on a stored bill, opened in the form host (under the parent's view, with the
 * entryentity rows selected; with --op, the operation's event), then prints what the view shows.
 */
public final class ExtCommand {

    private ExtCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.isEmpty() || args.get(0).startsWith("--")) {
            throw new Main.UsageException("ext needs NAME");
        }
        Main.Options options = new Main.Options(args.subList(1, args.size()));
        String[] bill = options.require("--bill").split(":");
        if (bill.length != 2 || !bill[1].matches("\\d+")) {
            throw new Main.UsageException("--bill needs ENTITY:ID");
        }
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(bill[1]), bill[0]);
        if (billObj == null) {
            throw new Main.UsageException("no such bill: " + options.get("--bill"));
        }
        if (Plugins.classNames(args.get(0)).isEmpty()) {
            throw new Main.UsageException("nothing registered under " + args.get(0));
        }
        FormView parent = null;
        if (options.get("--parent") != null) {
            String[] form = options.get("--parent").split(":");
            parent = FormHost.open(form[0], form.length > 1 ? Long.valueOf(form[1]) : null, null, null);
        }
        FormView view = FormHost.open(bill[0], Long.valueOf(bill[1]), null, parent);
        if (options.get("--rows") != null) {
            EntryGrid grid = view.getControl("entryentity");
            grid.selectRows(Arrays.stream(options.get("--rows").split(",")).mapToInt(Integer::parseInt).toArray(), 0);
        }
        ExtPluginContext context = ExtPluginFactory.createContext(view, options.get("--op"), true);
        if (options.get("--op") != null) {
            context.setBeforeDoOperationEventArgs(new BeforeDoOperationEventArgs(view));
        }
        ExtPluginFactory.executeExtplugin(args.get(0), context, true);
        view.record().forEach(System.out::println);
        if (context.getBeforeDoOperationEventArgs() != null) {
            System.out.println("operation " + options.get("--op") + " cancelled: " + context.getBeforeDoOperationEventArgs().isCancel() + " "
                    + context.getBeforeDoOperationEventArgs().getCancelMessage());
        }
        System.out.println("handlers: " + String.join(",", Plugins.classNames(args.get(0))));
        System.out.println("succeed: " + context.isSucced());
        System.out.println("message: " + context.getMessage());
        System.out.println("model: " + Json.write(view.getModel().getDataEntity()));
    }
}
