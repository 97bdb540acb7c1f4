/*
 * Backs the change subcommand: it parses --bill, --op and --param pairs after the service name,
 * loads the stored bill, builds the service parameters from the bill, operation and given params,
 * and dispatches on the kind of service. The first argument is a registration name, whose first
 * registered class is used, or a class name when nothing is registered under it. Validate and
 * handle services print success and message, an extension-plug-in handler prints the context's
 * succeed flag and message, and any other object is a usage error.
 */
package example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.ChangeHost;
import kd.bos.stub.Plugins;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * {@code change CLASS --bill ENTITY:ID [--op KEY] [--param name=value ...]}: calls a change service (or
 * the one registered under the name CLASS) on a stored change bill, as the change framework does.
 */
public final class ChangeCommand {

    private ChangeCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.isEmpty() || args.get(0).startsWith("--")) {
            throw new Main.UsageException("change needs CLASS");
        }
        String bill = null;
        String op = null;
        Map<String, String> given = new LinkedHashMap<>();
        for (int i = 1; i < args.size(); i++) {
            String arg = args.get(i);
            // Every option takes a value, so an option in last position or an unknown word fails
            // here; a repeated --bill or --op keeps the last value, and a repeated --param name
            // overwrites the earlier one.
            if (i + 1 >= args.size() || !List.of("--bill", "--op", "--param").contains(arg)) {
                throw new Main.UsageException("unexpected argument: " + arg);
            }
            String value = args.get(++i);
            if ("--bill".equals(arg)) {
                bill = value;
            } else if ("--op".equals(arg)) {
                op = value;
            } else if (value.indexOf('=') > 0) {
                given.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
            } else {
                throw new Main.UsageException("--param needs name=value");
            }
        }
        // A missing --bill yields an empty array, so it fails the same length check as a malformed
        // one; src_project:12 splits into entity src_project and id 12.
        String[] billKey = bill == null ? new String[0] : bill.split(":");
        if (billKey.length != 2 || !billKey[1].matches("\\d+")) {
            throw new Main.UsageException("--bill needs ENTITY:ID");
        }
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(billKey[1]), billKey[0]);
        if (billObj == null) {
            throw new Main.UsageException("no such bill: " + bill);
        }
        List<String> registered = Plugins.classNames(args.get(0));
        // A registration takes precedence over a literal class name; with several classes
        // registered only the first is used.
        Object service = Main.plugin(registered.isEmpty() ? args.get(0) : registered.get(0));
        Map<String, Object> params = ChangeHost.params(billObj, op, given);
        // If one service implements several of these interfaces, validation is chosen first, then
        // handling, then the extension-plug-in path.
        if (service instanceof IDataValidateService) {
            ValidateResult result = ChangeHost.validate((IDataValidateService) service, billObj, params);
            System.out.println("success: " + result.isSuccess());
            System.out.println("message: " + result.getMessage());
        } else if (service instanceof IDataHandleService) {
            HandleResult result = ChangeHost.handle((IDataHandleService) service, billObj, params);
            System.out.println("success: " + result.isSuccess());
            System.out.println("message: " + result.getMessage());
        } else if (service instanceof IExtPluginHandler) {
            ExtPluginContext context = ChangeHost.process((IExtPluginHandler) service, billObj, params);
            System.out.println("succeed: " + context.isSucced());
            System.out.println("message: " + context.getMessage());
        } else {
            throw new Main.UsageException("not a change service: " + args.get(0));
        }
    }
}
