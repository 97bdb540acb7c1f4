/*
 * Backs the enroll subcommand: it resolves the enrolment handlers, either those named with
 * --handler or all registered under the enrolment extension point, checks that each is an
 * IPdsEnrollHandler, and runs the enrolment of the stored bill through EnrollHost with that list.
 * It then prints the resulting context: success, message, project, supplier, manage type,
 * auto-publish flag and the ids of the enrol and invite rows.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EnrollHost;
import kd.bos.stub.Plugins;
import kd.bos.stub.Store;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;

/** {@code enroll ENROLL_BILL_ID [--handler CLASS[,CLASS]]}: a supplier's enrolment through the enrolment handlers. */
public final class EnrollCommand {

    private EnrollCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.isEmpty() || !args.get(0).matches("\\d+")) {
            throw new Main.UsageException("enroll needs ENROLL_BILL_ID");
        }
        String given = new Main.Options(args.subList(1, args.size())).get("--handler");
        // Names from --handler keep their written order, so A,B puts A before B in the list.
        List<String> names = given == null ? Plugins.classNames(EnrollHost.EXTENSION_POINT) : List.of(given.split(","));
        List<IPdsEnrollHandler> handlers = new ArrayList<>();
        for (String name : names) {
            Object handler = Main.plugin(name);
            if (!(handler instanceof IPdsEnrollHandler)) {
                throw new Main.UsageException("not an enrolment handler: " + name);
            }
            handlers.add((IPdsEnrollHandler) handler);
        }
        // Handlers are resolved before this check, so a bad handler name is reported even when the
        // bill is missing.
        if (Store.find(EnrollHost.ENROLL_BILL, Long.valueOf(args.get(0))) == null) {
            throw new Main.UsageException("no such enrolment bill: " + args.get(0));
        }
        PdsEnrollContext context = EnrollHost.enroll(Long.valueOf(args.get(0)), handlers);
        System.out.println("handlers: " + String.join(",", names));
        System.out.println("succeed: " + context.isSucced());
        System.out.println("message: " + context.getMessage());
        System.out.println("project: " + context.getProjectId() + ", supplier: " + context.getSupplierId()
                + ", managetype: " + context.getManageType() + ", autopublish: " + context.isAutoPublish());
        System.out.println("enrol rows: " + ids(context.getEnrollSupplierList()) + ", invite rows: " + ids(context.getSelectSupplierList()));
    }

    private static String ids(List<DynamicObject> rows) {
        // A null list prints none, unlike an empty list, which prints [].
        return rows == null ? "none" : rows.stream().map(row -> String.valueOf(row.getPkValue())).collect(Collectors.joining(",", "[", "]"));
    }
}
