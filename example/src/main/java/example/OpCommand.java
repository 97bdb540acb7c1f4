/*
 * Runs an entity operation through OperationServiceHelper in one of three ways: plainly, as
 * requested by the bill's form opened under a parent form, or with one extra operation plug-in or
 * validator. run parses the ids and the options, turns each name=value into an operation option
 * variable, picks the way from --plugin and --parent, and prints success, each error message and
 * any interaction parameters.
 */
package example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.Json;
import kd.scm.pds.common.validator.ISrcValidator;

/** {@code op ENTITY OPKEY ID[,ID] [--plugin CLASS | --parent FORMID[:ID]] [option=value ...]}: runs an operation through the operation host. */
public final class OpCommand {

    private OpCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() < 3) {
            throw new Main.UsageException("op needs ENTITY, OPKEY and ID[,ID]");
        }
        List<Object> ids = new ArrayList<>();
        // "1, 2" gives ids 1 and 2 after trimming; "1,x" is a usage error.
        for (String id : args.get(2).split(",")) {
            try {
                ids.add(Long.valueOf(id.trim()));
            } catch (NumberFormatException e) {
                throw new Main.UsageException("not an id: " + id);
            }
        }
        Main.Options options = new Main.Options(args.subList(3, args.size()));
        String plugin = options.get("--plugin");
        OperateOption option = OperateOption.create();
        // Every name=value becomes an option variable with its text value unconverted.
        options.params.forEach(option::setVariableValue);
        OperationResult result;
        String parent = options.get("--parent");
        // --parent is used only without --plugin; if both are given, the plug-in way is taken.
        if (plugin == null && parent != null) {
            // as the bill's form, opened under the parent form, asks for the operation
            String[] form = parent.split(":");
            try {
                // The parent is opened first so the bill's form can be opened under it. Only the
                // first id gets a form: "1,2" opens the form on 1 but operates on both ids.
                IFormView parentView = FormHost.open(form[0], form.length > 1 ? Long.valueOf(form[1]) : null, null, null);
                result = OperationServiceHelper.executeOperate(args.get(1), args.get(0), ids.toArray(), option,
                        FormHost.open(args.get(0), ids.get(0), null, parentView));
            } catch (IllegalArgumentException e) {
                throw new Main.UsageException(e.getMessage());
            }
        } else if (plugin == null) {
            result = OperationServiceHelper.executeOperate(args.get(1), args.get(0), ids.toArray(), option);
        } else {
            Object instance = Main.plugin(plugin);
            // An instance that matches several of these types is passed in each matching list.
            if (!(instance instanceof AbstractOperationServicePlugIn || instance instanceof AbstractValidator || instance instanceof ISrcValidator)) {
                throw new Main.UsageException("not an operation plug-in or validator: " + plugin);
            }
            result = OperationServiceHelper.execute(args.get(1), args.get(0), ids.toArray(), option,
                    instance instanceof AbstractOperationServicePlugIn ? List.of((AbstractOperationServicePlugIn) instance) : List.of(),
                    instance instanceof AbstractValidator ? List.of((AbstractValidator) instance) : List.of(),
                    instance instanceof ISrcValidator ? List.of((ISrcValidator) instance) : List.of());
        }
        System.out.println("success: " + result.isSuccess());
        for (String error : result.getErrors()) {
            System.out.println("error message: " + error);
        }
        // Printed only when the operation left an interaction context, as its custom show
        // parameters in JSON.
        if (result.getInteractionContext() != null) {
            System.out.println("interaction: " + Json.write(result.getInteractionContext().getCustShowParameter()));
        }
    }
}
