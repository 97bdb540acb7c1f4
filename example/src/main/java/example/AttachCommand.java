/*
 * Backs the attach subcommand: it requires exactly a name and a numeric bill id, looks up the
 * attachment handlers registered under the name, and asks each in turn for the bill's attachments
 * through one shared context carrying only the bill id, printing the handler's class name and its
 * list as JSON.
 */
package example;

import java.util.List;
import java.util.Map;

import kd.bos.stub.Json;
import kd.scm.pds.common.attach.IPdsAttachHandler;
import kd.scm.pds.common.attach.PdsAttachContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** {@code attach NAME BILLID}: the attachment handlers registered under NAME list the bill's attachments. */
public final class AttachCommand {

    private AttachCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() != 2 || !args.get(1).matches("\\d+")) {
            throw new Main.UsageException("attach needs NAME BILLID");
        }
        List<IPdsAttachHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(args.get(0), null);
        // A name with no handlers is reported as a usage error rather than printing nothing.
        if (handlers.isEmpty()) {
            throw new Main.UsageException("nothing registered under " + args.get(0));
        }
        PdsAttachContext context = new PdsAttachContext();
        context.setBillId(Long.valueOf(args.get(1)));
        for (IPdsAttachHandler handler : handlers) {
            List<Map<String, Object>> attachments = handler.getAttachments(context);
            System.out.println(handler.getClass().getSimpleName() + ": " + Json.write(attachments));
        }
    }
}
