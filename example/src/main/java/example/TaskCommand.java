package example;

import java.util.List;

import kd.bos.stub.Plugins;
import kd.bos.threads.ThreadPools;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;

/** {@code task CLASS}: the scheduler runs a scheduled task registered under IPdsAutoTaskExecutor once. */
public final class TaskCommand {

    private TaskCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() != 1) {
            throw new Main.UsageException("task needs CLASS");
        }
        if (!Plugins.classNames(IPdsAutoTaskExecutor.class.getSimpleName()).contains(args.get(0))) {
            throw new Main.UsageException("not a scheduled task: " + args.get(0));
        }
        ((IPdsAutoTaskExecutor) Main.plugin(args.get(0))).execute(new PdsAutoTaskContext());
        // the tasks it started on threads of their own end before the saved objects are printed
        ThreadPools.awaitAll();
        System.out.println("executed: " + args.get(0));
    }
}
