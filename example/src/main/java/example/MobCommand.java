package example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;

/**
 * {@code mob FORMID ID --handler CLASS[,CLASS]}: a mobile bill page on the stored bill: each handler in turn
 * gets its own context (the view and its bill) and runs initContext, getData, setData; prints the view's
 * record and the model's data.
 */
public final class MobCommand {

    private MobCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() < 2 || !args.get(1).matches("\\d+")) {
            throw new Main.UsageException("mob needs FORMID ID");
        }
        Main.Options options = new Main.Options(args.subList(2, args.size()));
        List<IPdsMobDataHandler> handlers = new ArrayList<>();
        for (String name : options.require("--handler").split(",")) {
            Object handler = Main.plugin(name);
            if (!(handler instanceof IPdsMobDataHandler)) {
                throw new Main.UsageException("not a mobile data handler: " + name);
            }
            handlers.add((IPdsMobDataHandler) handler);
        }
        FormView view;
        try {
            view = FormHost.open(args.get(0), Long.valueOf(args.get(1)), null, null);
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException(e.getMessage());
        }
        for (IPdsMobDataHandler handler : handlers) {
            PdsMobDataContext context = new PdsMobDataContext();
            context.setView(view);
            context.setBillObj(view.getModel().getDataEntity(true));
            handler.initContext(context);
            handler.getData(context);
            handler.setData(context);
        }
        view.record().forEach(System.out::println);
        System.out.println("model: " + Json.write(view.getModel().getDataEntity()));
    }
}
