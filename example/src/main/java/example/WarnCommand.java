/*
 * Runs the early-warning handlers registered under NAME against one loaded object and prints the
 * message links they leave in a shared context. The object is loaded once and set on a single
 * PdsEarlyWarnContext. The handlers run in list order on that same context, so a later handler
 * sees what earlier ones set. Only the content URL and mobile URL of the message info are printed,
 * as null when no handler set any message info.
 */
package example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.warn.IPdsEarlyWarnHandler;
import kd.scm.pds.common.warn.PdsEarlyWarnContext;

/** {@code warn NAME ENTITY ID}: the early-warning handlers registered under NAME build the message for the object. */
public final class WarnCommand {

    private WarnCommand() {
    }

    public static void run(List<String> args) throws Exception {
        // ID must be all digits, so Long.valueOf below cannot fail on a sign or a letter; a digit
        // string beyond the long range still throws NumberFormatException.
        if (args.size() != 3 || !args.get(2).matches("\\d+")) {
            throw new Main.UsageException("warn needs NAME ENTITY ID");
        }
        List<IPdsEarlyWarnHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(args.get(0), null);
        if (handlers.isEmpty()) {
            throw new Main.UsageException("nothing registered under " + args.get(0));
        }
        PdsEarlyWarnContext context = new PdsEarlyWarnContext();
        // The object goes into the context even when loadSingle gives null, and the handlers still
        // run; the printout then shows "object: none".
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(args.get(2)), args.get(1));
        context.setDynamicObject(obj);
        for (IPdsEarlyWarnHandler handler : handlers) {
            handler.process(context);
        }
        System.out.println("object: " + (obj == null ? "none" : args.get(1) + " " + args.get(2)));
        System.out.println("contentUrl: " + (context.getMessageInfo() == null ? null : context.getMessageInfo().getContentUrl()));
        System.out.println("mobContentUrl: " + (context.getMessageInfo() == null ? null : context.getMessageInfo().getMobContentUrl()));
    }
}
