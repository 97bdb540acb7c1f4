/*
 * Backs the convert subcommand: after checking for four arguments, that the class is a conversion
 * plug-in and that the id parses as a long, it pushes the source bill through ConvertHost into the
 * target entity, then prints each recorded dispatch-service call and each resulting target bill as
 * JSON.
 */
package example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.ConvertHost;
import kd.bos.stub.Json;

/** {@code convert CLASS SOURCE_ENTITY TARGET_ENTITY ID}: pushes the source bill, prints the other-app calls and the targets. */
public final class ConvertCommand {

    private ConvertCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() != 4) {
            throw new Main.UsageException("convert needs CLASS SOURCE_ENTITY TARGET_ENTITY ID");
        }
        Object plugin = Main.plugin(args.get(0));
        if (!(plugin instanceof AbstractConvertPlugIn)) {
            throw new Main.UsageException("not a conversion plug-in: " + args.get(0));
        }
        long id;
        try {
            id = Long.parseLong(args.get(3));
        } catch (NumberFormatException e) {
            throw new Main.UsageException("ID must be a number: " + args.get(3));
        }
        List<DynamicObject> targets = ConvertHost.push((AbstractConvertPlugIn) plugin, args.get(1), args.get(2), id);
        // Each recorded call is an array printed as positions 0 to 2 joined by slashes, position 3
        // after a dot, and position 4 as JSON.
        for (Object[] call : DispatchServiceHelper.calls()) {
            System.out.println("service call: " + call[0] + "/" + call[1] + "/" + call[2] + "." + call[3] + " " + Json.write(call[4]));
        }
        for (DynamicObject target : targets) {
            System.out.println("target " + args.get(2) + ": " + Json.write(target));
        }
    }
}
