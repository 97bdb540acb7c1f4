package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;

/**
 * {@code form FORMID [ID] --plugin CLASS[,CLASS] [--list [--select ID,ID]] [--param key=value]...
 * [--parent FORMID[:ID]] [EVENT ...]}: opens the view (on the stored bill ID, a new bill, or the list
 * of FORMID with the selected rows), fires the events, prints the view's record and the model's data.
 */
public final class FormCommand {

    private FormCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.isEmpty() || args.get(0).startsWith("--") || args.get(0).contains(":")) {
            throw new Main.UsageException("form needs FORMID");
        }
        String formId = args.get(0);
        int i = 1;
        Long pk = i < args.size() && args.get(i).matches("\\d+") ? Long.valueOf(args.get(i++)) : null;
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        Map<String, Object> params = new LinkedHashMap<>();
        List<Object> selected = null;
        boolean list = false;
        IFormView parent = null;
        List<String> events = new ArrayList<>();
        for (; i < args.size(); i++) {
            String arg = args.get(i);
            if ("--list".equals(arg)) {
                list = true;
            } else if ("--plugin".equals(arg)) {
                for (String name : value(args, ++i, arg).split(",")) {
                    Object plugin = Main.plugin(name);
                    if (!(plugin instanceof AbstractFormPlugin)) {
                        throw new Main.UsageException("not a form plug-in: " + name);
                    }
                    plugins.add((AbstractFormPlugin) plugin);
                }
            } else if ("--select".equals(arg)) {
                selected = new ArrayList<>();
                for (String id : value(args, ++i, arg).split(",")) {
                    selected.add(Long.valueOf(id));
                }
            } else if ("--param".equals(arg)) {
                String param = value(args, ++i, arg);
                if (!param.contains("=")) {
                    throw new Main.UsageException("--param needs key=value");
                }
                String text = param.substring(param.indexOf('=') + 1);
                // a JSON list or object is passed as such (a list of phones, a map of ids...), digits ending
                // in L as a Long (an id), a quoted JSON text as text, true/false as a flag, anything else as text
                params.put(param.substring(0, param.indexOf('=')), text.startsWith("[") || text.startsWith("{") || text.startsWith("\"")
                        ? Json.MAPPER.readValue(text, Object.class) : text.matches("\\d+L") ? Long.valueOf(text.substring(0, text.length() - 1))
                        : text.matches("true|false") ? (Object) Boolean.valueOf(text) : text);
            } else if ("--parent".equals(arg)) {
                String[] form = value(args, ++i, arg).split(":");
                parent = open(form[0], form.length > 1 ? Long.valueOf(form[1]) : null);
            } else if (FormHost.EVENT.matcher(arg).matches()) {
                events.add(arg);
            } else {
                throw new Main.UsageException("not an option or event: " + arg);
            }
        }
        if (plugins.isEmpty() || selected != null && !list) {
            throw new Main.UsageException("form needs --plugin CLASS (and --select only with --list)");
        }
        AbstractFormPlugin[] all = plugins.toArray(new AbstractFormPlugin[0]);
        FormView view;
        if (list) {
            view = FormHost.openList(formId, selected == null ? new Object[0] : selected.toArray(), params, parent, all);
        } else {
            try {
                view = FormHost.open(formId, pk, params, parent, all);
            } catch (IllegalArgumentException e) {
                throw new Main.UsageException(e.getMessage());
            }
        }
        for (String event : events) {
            view.record("> " + event);
            FormHost.fire(view, event);
        }
        view.record().forEach(System.out::println);
        if (parent instanceof FormView) {
            // what the plug-in showed on the parent form
            ((FormView) parent).record().forEach(line -> System.out.println("parent " + line));
        }
        System.out.println("model: " + Json.write(view.getModel().getDataEntity()));
    }

    static FormView open(String formId, Long pk) throws Main.UsageException {
        try {
            return FormHost.open(formId, pk, null, null);
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException(e.getMessage());
        }
    }

    private static String value(List<String> args, int i, String flag) throws Main.UsageException {
        if (i >= args.size()) {
            throw new Main.UsageException(flag + " needs a value");
        }
        return args.get(i);
    }
}
