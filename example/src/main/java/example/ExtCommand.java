package example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;
import kd.bos.stub.Plugins;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * {@code ext NAME --bill ENTITY:ID [--op KEY] [--entity KEY] [--parent FORMID:ID] [--rows N,N] [--link FIELD:ROW] [--set FIELD=VALUE[:ROW]] [name=value ...]}: runs the
 * handlers of an extension point on a stored bill, in a view on the bill (custom params name=value, JSON in
 * braces or brackets, under
 * the parent's view); --entity sets the context's entity (the one a query is about), --link a click on the
 * hyperlink FIELD of row ROW of entryentity, --set a change of a field (of an entry row) that the handlers get;
 * --rows selects entryentity rows, --op also hands the operation's event.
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
        FormView parent = null;
        if (options.get("--parent") != null) {
            String[] form = options.get("--parent").split(":");
            parent = FormCommand.open(form[0], form.length > 1 ? Long.valueOf(form[1]) : null);
        }
        FormView view;
        try {
            view = FormHost.open(bill[0], Long.valueOf(bill[1]), params(options), parent);
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException("no such bill: " + options.get("--bill"));
        }
        if (options.get("--rows") != null) {
            EntryGrid grid = view.getControl("entryentity");
            grid.selectRows(Arrays.stream(options.get("--rows").split(",")).mapToInt(Integer::parseInt).toArray(), 0);
        }
        if (Plugins.classNames(args.get(0)).isEmpty()) {
            throw new Main.UsageException("nothing registered under " + args.get(0));
        }
        ExtPluginContext context = ExtPluginFactory.createContext(view, options.get("--op"), true);
        if (options.get("--op") != null) {
            context.setBeforeDoOperationEventArgs(new BeforeDoOperationEventArgs(view));
        }
        if (options.get("--entity") != null) {
            context.setEntityId(options.get("--entity"));
        }
        if (options.get("--link") != null) {
            String[] link = options.get("--link").split(":");
            if (link.length != 2 || !link[1].matches("\\d+")) {
                throw new Main.UsageException("--link needs FIELD:ROW");
            }
            context.setHyperLinkClickEvent(new HyperLinkClickEvent(view.getControl("entryentity"), link[0], Integer.parseInt(link[1])));
        }
        if (options.get("--set") != null) {
            java.util.regex.Matcher set = java.util.regex.Pattern.compile("(\\w+)=([^:]*)(?::(\\d+))?").matcher(options.get("--set"));
            if (!set.matches()) {
                throw new Main.UsageException("--set needs FIELD=VALUE[:ROW]");
            }
            PropertyChangedArgs[] change = new PropertyChangedArgs[1];
            view.plugins().add(new AbstractFormPlugin() {
                @Override
                public void propertyChanged(PropertyChangedArgs e) {
                    change[0] = change[0] == null ? e : change[0];
                }
            });
            view.getModel().setValue(set.group(1), set.group(2), set.group(3) == null ? -1 : Integer.parseInt(set.group(3)));
            context.setPropertyChangeArgs(change[0]);
        }
        ExtPluginFactory.executeExtplugin(args.get(0), context, true);
        System.out.println("handlers: " + String.join(",", Plugins.classNames(args.get(0))));
        System.out.println("succeed: " + context.isSucced());
        System.out.println("message: " + context.getMessage());
        if (context.getBeforeDoOperationEventArgs() != null) {
            System.out.println("operation " + options.get("--op") + " cancelled: " + context.getBeforeDoOperationEventArgs().isCancel() + " "
                    + context.getBeforeDoOperationEventArgs().getCancelMessage());
        }
        if (context.getQfilters() != null || context.getCompKeys() != null) {
            System.out.println("entity: " + context.getEntityId() + ", qfilters: " + context.getQfilters());
        }
        view.record().forEach(System.out::println);
        System.out.println("model: " + Json.write(view.getModel().getDataEntity()));
    }

    /** The custom params; a value in braces or brackets is JSON (a map or a list). */
    private static Map<String, Object> params(Main.Options options) throws Main.UsageException {
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, String> param : options.params.entrySet()) {
            String value = param.getValue();
            try {
                params.put(param.getKey(), value.startsWith("{") || value.startsWith("[") ? Json.MAPPER.readValue(value, Object.class) : value);
            } catch (java.io.IOException e) {
                throw new Main.UsageException("not JSON: " + value);
            }
        }
        return params;
    }
}
