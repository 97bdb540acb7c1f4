/*
 * Backs the event subcommand: it requires a class that is an event plug-in, raises the operation
 * on the entity for the comma-separated ids through EventHost, and prints each entry of the
 * returned message with its value as JSON.
 */
package example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.stub.EventHost;
import kd.bos.stub.Json;

/** {@code event CLASS ENTITY OPERATION ID[,ID]}: raises the business event and prints what the plug-in returns. */
public final class EventCommand {

    private EventCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() != 4) {
            throw new Main.UsageException("event needs CLASS ENTITY OPERATION ID[,ID]");
        }
        Object plugin = Main.plugin(args.get(0));
        if (!(plugin instanceof IEventServicePlugin)) {
            throw new Main.UsageException("not an event plug-in: " + args.get(0));
        }
        Map<String, Object> message = EventHost.raise((IEventServicePlugin) plugin, args.get(1), args.get(2),
                Arrays.asList(args.get(3).split(",")));
        message.forEach((name, value) -> System.out.println(name + ": " + Json.write(value)));
    }
}
