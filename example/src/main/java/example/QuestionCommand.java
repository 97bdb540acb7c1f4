/*
 * Opens a question or reply form on a stored bill, passing each name=value as a custom parameter,
 * and runs the handlers registered under NAME on one shared context. The context holds the view,
 * its bill and the --origin text. Handlers run in registration order, and the first one that
 * leaves the context unsuccessful stops the rest. The final success flag, message, view record and
 * model data are printed.
 */
package example;

import java.util.HashMap;
import java.util.List;

import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Json;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.reply.ISrcQuestionUnReplyHandler;

/**
 * {@code question NAME FORMID ID [--origin O] [name=value ...]}: opens the question or reply form on the stored
 * bill (custom params name=value) and runs the question handlers registered under NAME, in order, until one fails.
 */
public final class QuestionCommand {

    private QuestionCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() < 3 || !args.get(2).matches("\\d+")) {
            throw new Main.UsageException("question needs NAME FORMID ID");
        }
        Main.Options options = new Main.Options(args.subList(3, args.size()));
        // A name with no registrations is rejected before any form is opened.
        List<Object> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(args.get(0), null);
        if (handlers.isEmpty()) {
            throw new Main.UsageException("nothing registered under " + args.get(0));
        }
        FormView view;
        try {
            // The parsed parameters are copied into a new map, and every value stays as text.
            view = FormHost.open(args.get(1), Long.valueOf(args.get(2)), new HashMap<String, Object>(options.params), null);
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException(e.getMessage());
        }
        PdsQuestionContext context = new PdsQuestionContext();
        context.setView(view);
        context.setBillObj(view.getModel().getDataEntity());
        // Null when --origin is absent.
        context.setOrigin(options.get("--origin"));
        for (Object handler : handlers) {
            // An IPdsQuestionHandler is called as such; any other instance is cast to
            // ISrcQuestionUnReplyHandler.
            if (handler instanceof IPdsQuestionHandler) {
                ((IPdsQuestionHandler) handler).process(context);
            } else {
                ((ISrcQuestionUnReplyHandler) handler).process(context);
            }
            // Checked after each handler, so the context printed below is the one left by the last
            // handler that ran.
            if (!context.isSucced()) {
                break;
            }
        }
        System.out.println("succeed: " + context.isSucced());
        System.out.println("message: " + context.getMessage());
        view.record().forEach(System.out::println);
        System.out.println("model: " + Json.write(view.getModel().getDataEntity()));
    }
}
