/*
 * Runs one or more push-extension plug-ins against a stored bill that is opened in a form view
 * with an otherwise empty bill plug-in attached. run first checks every class name and every
 * option, then opens the bill and applies any row selection. It then calls each plug-in's validate
 * by reflection, and afterwards each one's callBack if --closed was given. It prints the view's
 * record, two page-cache keys and the recorded service calls; Main prints the store changes after
 * run returns.
 */
package example;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * {@code extend CLASS[,CLASS] --bill ENTITY:ID [--rows N,N] [--fajb true|false] [--closed JSON]}: push extensions
 * (IExtendPlugin) on the stored bill's view with the entryentity rows selected, in the push's order: each
 * one's validate before the push (the selected rows and the framework flag handed in where it takes them),
 * then with --closed each one's callBack when the push dialog closes with that data. Prints the view's
 * record, the page cache the validators fill and each call to another app's service.
 */
public final class ExtendCommand {

    private ExtendCommand() {
    }

    public static void run(List<String> args) throws Exception {
        // The class list must come first: an empty list or a first argument starting with "--"
        // means it was left out.
        if (args.isEmpty() || args.get(0).startsWith("--")) {
            throw new Main.UsageException("extend needs CLASS");
        }
        List<IExtendPlugin> plugins = new ArrayList<>();
        // Every name is instantiated and type-checked before the bill is opened, so one bad name
        // stops the run before any plug-in is called.
        for (String name : args.get(0).split(",")) {
            Object plugin = Main.plugin(name);
            if (!(plugin instanceof IExtendPlugin)) {
                throw new Main.UsageException("not a push extension: " + name);
            }
            plugins.add((IExtendPlugin) plugin);
        }
        Main.Options options = new Main.Options(args.subList(1, args.size()));
        String[] bill = options.require("--bill").split(":");
        // "src_bill:12" passes; "src_bill", "a:b:1" and "src_bill:1a" are rejected.
        if (bill.length != 2 || !bill[1].matches("\\d+")) {
            throw new Main.UsageException("--bill needs ENTITY:ID");
        }
        Object returnData = null;
        // The JSON is parsed before the view is opened, so malformed text is a usage error; the
        // JSON literal null leaves returnData null and skips the callbacks.
        if (options.get("--closed") != null) {
            try {
                returnData = Json.MAPPER.readValue(options.get("--closed"), Object.class);
            } catch (java.io.IOException e) {
                throw new Main.UsageException("--closed needs JSON");
            }
        }
        // The same instance is attached to the view and later handed to every callBack, so the
        // callbacks act on the plug-in that belongs to this view.
        AbstractBillPlugIn billPlugIn = new AbstractBillPlugIn() {
        };
        FormView view;
        try {
            // An unknown entity or id surfaces as IllegalArgumentException and is reported as a
            // usage error.
            view = FormHost.open(bill[0], Long.valueOf(bill[1]), null, null, billPlugIn);
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException(e.getMessage());
        }
        EntryGrid grid = view.getControl("entryentity");
        if (options.get("--rows") != null) {
            // "--rows 0,2" selects rows 0 and 2; a non-numeric entry throws NumberFormatException,
            // which ends the run with exit code 1.
            grid.selectRows(Arrays.stream(options.get("--rows").split(",")).mapToInt(Integer::parseInt).toArray(), 0);
        }
        for (IExtendPlugin plugin : plugins) {
            // Takes the first public method named validate, inherited ones included; a plug-in
            // without one is skipped.
            Method validate = Arrays.stream(plugin.getClass().getMethods()).filter(m -> "validate".equals(m.getName())).findFirst().orElse(null);
            if (validate == null) {
                continue;
            }
            BeforeDoOperationEventArgs event = new BeforeDoOperationEventArgs(view);
            Object result;
            // The two-argument form gets only the view and the event; any other form is called
            // with four arguments: view, event, rows and flag.
            if (validate.getParameterCount() == 2) {
                result = validate.invoke(plugin, view, event);
            } else {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                DynamicObjectCollection all = view.getModel().getEntryEntity("entryentity");
                int[] selected = grid.getSelectRows();
                // With no selection every row is passed: 3 entry rows and no --rows give indices
                // 0, 1, 2; "--rows 2" passes only row 2.
                Arrays.stream(selected.length == 0 ? IntStream.range(0, all.size()).toArray() : selected).forEach(i -> rows.add(all.get(i)));
                // Boolean.valueOf yields true only for "true" in any case, so a missing --fajb or
                // any other text passes false.
                result = validate.invoke(plugin, view, event, rows, Boolean.valueOf(options.get("--fajb")));
            }
            // A cancelled event is only recorded; the remaining plug-ins still validate.
            view.record("validate " + plugin.getClass().getSimpleName() + ": returned " + result + ", cancel " + event.isCancel());
        }
        // Callbacks run only after every validate has finished, in the same plug-in order, each
        // with the action id "push".
        if (returnData != null) {
            for (IExtendPlugin plugin : plugins) {
                plugin.callBack(billPlugIn, new ClosedCallBackEvent(view, "push", returnData));
            }
        }
        view.record().forEach(System.out::println);
        for (String key : new String[] {"source", "selectRows"}) {
            if (view.getPageCache().get(key) != null) {
                System.out.println("cache " + key + ": " + view.getPageCache().get(key));
            }
        }
        // Each recorded call holds at least five entries; the first four are joined into the
        // target and method, and the fifth is printed as JSON.
        for (Object[] call : DispatchServiceHelper.calls()) {
            System.out.println("call " + call[0] + "/" + call[1] + "/" + call[2] + "." + call[3] + " " + Json.write(call[4]));
        }
    }
}
