/*
 * Backs the api subcommand in two modes. When the first argument is query and at least four
 * arguments are given, the second is the entity, and options supply the query plug-in, an optional
 * serializer and a content type defaulting to application/json, while a JSON data param becomes
 * the request's data map. Otherwise the first two arguments name a controller class and method,
 * called with the remaining name=value params, and a CustomApiResult is printed field by field.
 */
package example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.ApiHost;
import kd.bos.stub.Json;

/** {@code api}: calls an open-API controller method, or runs an open-API query with its plug-ins. */
public final class ApiCommand {

    private ApiCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.size() >= 4 && "query".equals(args.get(0))) {
            Main.Options options = new Main.Options(args.subList(2, args.size()));
            Map<String, Object> reqData = new HashMap<>();
            // Without a data param reqData stays empty, so no data key is sent at all.
            if (options.params.containsKey("data")) {
                reqData.put("data", Json.MAPPER.readValue(options.params.get("data"), Map.class));
            }
            String serializer = options.get("--serializer");
            Object result = ApiHost.query(args.get(1), (ApiQueryPlugin) Main.plugin(options.require("--plugin")),
                    serializer == null ? null : (ApiSerializerPlugin) Main.plugin(serializer),
                    options.flags.getOrDefault("--content-type", "application/json"), reqData);
            // A string or null result prints as-is; any other result is written as JSON.
            System.out.println(result instanceof String || result == null ? String.valueOf(result) : Json.write(result));
            return;
        }
        if (args.size() < 2) {
            throw new Main.UsageException("api needs CLASS and METHOD");
        }
        Main.Options options = new Main.Options(args.subList(2, args.size()));
        Object result;
        try {
            result = ApiHost.call(Main.pluginClass(args.get(0)), args.get(1), options.params);
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException(e.getMessage());
        }
        if (result instanceof CustomApiResult) {
            CustomApiResult<?> api = (CustomApiResult<?>) result;
            System.out.println("success: " + api.isStatus());
            System.out.println("errorCode: " + api.getErrorCode());
            System.out.println("message: " + api.getMessage());
            System.out.println("data: " + Json.write(api.getData()));
        } else {
            System.out.println(Json.write(result));
        }
    }
}
