package example;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.ApiHost;
import kd.bos.stub.Json;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/**
 * The platform's part of running a plug-in: seeds the store, loads the named plug-in class the way
 * the platform does, calls it, prints what came back, then what it saved or deleted.
 */
public final class Main {

    static final String USAGE = String.join("\n",
            "usage: java -jar example.jar --data FILE.json COMMAND ...",
            "  api CLASS METHOD name=value ...",
            "  api query ENTITY --plugin CLASS [--serializer CLASS] [--content-type TYPE] [data=JSON]");

    private Main() {
    }

    public static void main(String[] args) {
        int code;
        try {
            code = run(args);
        } catch (UsageException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            code = 2;
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            System.out.println("error: " + cause);
            code = 1;
        }
        System.exit(code);
    }

    static int run(String[] args) throws Exception {
        if (args.length < 3 || !"--data".equals(args[0])) {
            throw new UsageException("missing --data FILE.json or COMMAND");
        }
        try {
            SeedLoader.load(Path.of(args[1]));
        } catch (java.io.IOException e) {
            throw new UsageException("cannot read seed data: " + e.getMessage());
        }
        List<String> rest = Arrays.asList(args).subList(3, args.length);
        switch (args[2]) {
            case "api":
                api(rest);
                break;
            default:
                throw new UsageException("unknown command: " + args[2]);
        }
        printChanges();
        return 0;
    }

    private static void api(List<String> args) throws Exception {
        if (args.size() >= 4 && "query".equals(args.get(0))) {
            Options options = new Options(args.subList(2, args.size()));
            Map<String, Object> reqData = new HashMap<>();
            if (options.params.containsKey("data")) {
                reqData.put("data", Json.MAPPER.readValue(options.params.get("data"), Map.class));
            }
            String serializer = options.get("--serializer");
            Object result = ApiHost.query(args.get(1), (ApiQueryPlugin) plugin(options.require("--plugin")),
                    serializer == null ? null : (ApiSerializerPlugin) plugin(serializer),
                    options.flags.getOrDefault("--content-type", "application/json"), reqData);
            System.out.println(result instanceof String || result == null ? String.valueOf(result) : Json.write(result));
            return;
        }
        if (args.size() < 2) {
            throw new UsageException("api needs CLASS and METHOD");
        }
        Options options = new Options(args.subList(2, args.size()));
        Object result;
        try {
            result = ApiHost.call(pluginClass(args.get(0)), args.get(1), options.params);
        } catch (IllegalArgumentException e) {
            throw new UsageException(e.getMessage());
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

    static Class<?> pluginClass(String name) throws UsageException {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new UsageException("no such class: " + name);
        }
    }

    static Object plugin(String name) throws Exception {
        return pluginClass(name).getDeclaredConstructor().newInstance();
    }

    private static void printChanges() {
        for (String[] change : Store.changes()) {
            Object now = "saved".equals(change[0]) ? Store.find(change[1], Long.valueOf(change[2])) : null;
            System.out.println(change[0] + " " + change[1] + " " + change[2] + (now == null ? "" : ": " + Json.write(now)));
        }
    }

    /** A wrong or missing argument. */
    static final class UsageException extends Exception {

        private static final long serialVersionUID = 1L;

        UsageException(String message) {
            super(message);
        }
    }

    /** The arguments after the command: --flag value pairs and name=value parameters. */
    static final class Options {

        final Map<String, String> flags = new HashMap<>();
        final Map<String, String> params = new HashMap<>();

        Options(List<String> args) throws UsageException {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                if (arg.startsWith("--")) {
                    if (i + 1 >= args.size()) {
                        throw new UsageException(arg + " needs a value");
                    }
                    flags.put(arg, args.get(++i));
                } else if (arg.contains("=")) {
                    params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                } else {
                    throw new UsageException("unexpected argument: " + arg);
                }
            }
        }

        String get(String flag) {
            return flags.get(flag);
        }

        String require(String flag) throws UsageException {
            String value = flags.get(flag);
            if (value == null) {
                throw new UsageException("missing " + flag);
            }
            return value;
        }
    }
}
