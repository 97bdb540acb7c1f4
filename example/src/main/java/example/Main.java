/*
 * Seeds the stub store from a JSON file, resolves a command class from its name by reflection,
 * runs it, and then prints every store change. Commands share the helpers here: plugin and
 * pluginClass for loading classes by name, Options for parsing what follows the command, and
 * UsageException for bad input. Exit code 0 means the command completed. Code 2 means a usage
 * error, shown with the usage text on stderr. Code 1 means any other exception, whose cause is
 * printed on stdout.
 */
package example;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Json;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/**
 * The platform's part of running a plug-in: seeds the store, loads the named plug-in class the way
 * the platform does, calls it, prints what came back, then what it saved or deleted.
 */
public final class Main {

    /**
     * Printed in full after every usage error message.
     */
    static final String USAGE = String.join("\n",
            "usage: java -jar example.jar --data FILE.json COMMAND ...",
            "  api CLASS METHOD name=value ...",
            "  api query ENTITY --plugin CLASS [--serializer CLASS] [--content-type TYPE] [data=JSON]",
            "  form FORMID [ID] --plugin CLASS[,CLASS] [--list [--select ID,ID]] [--param key=value]... [--parent FORMID[:ID]] [EVENT ...]",
            "  op ENTITY OPKEY ID[,ID] [--plugin CLASS | --parent FORMID[:ID]] [option=value ...]",
            "  ext NAME --bill ENTITY:ID [--op KEY] [--entity KEY] [--parent FORMID:ID] [--rows N,N] [--link FIELD:ROW] [--set FIELD=VALUE[:ROW]] [name=value ...]",
            "  change CLASS --bill ENTITY:ID [--op KEY] [--param name=value ...]",
            "  event CLASS ENTITY OPERATION ID[,ID]",
            "  upgrade CLASS [--sql FILE]",
            "  convert CLASS SOURCE_ENTITY TARGET_ENTITY ID",
            "  extend CLASS[,CLASS] --bill ENTITY:ID [--rows N,N] [--fajb true|false] [--closed JSON]",
            "  enroll ENROLL_BILL_ID [--handler CLASS[,CLASS]]",
            "  attach NAME BILLID",
            "  warn NAME ENTITY ID",
            "  mob FORMID ID --handler CLASS[,CLASS]",
            "  question NAME FORMID ID [--origin O] [name=value ...]",
            "  copy PROJECT_ID",
            "  pattern NAME PROJECT_ID RULE_ENTITY:ID",
            "  step CLASS[,CLASS] --bill ENTITY:ID [name=value ...]",
            "  task CLASS");

    private Main() {
    }

    public static void main(String[] args) {
        // poi logs through log4j's API; without a logging provider it would complain on the output
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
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
            // Other failures go to stdout with exit code 1, so they appear alongside the command's
            // normal output.
            code = 1;
        }
        System.exit(code);
    }

    static int run(String[] args) throws Exception {
        // The minimum is three arguments, such as "--data seed.json task"; the command's own
        // arguments follow from index 3.
        if (args.length < 3 || !"--data".equals(args[0])) {
            throw new UsageException("missing --data FILE.json or COMMAND");
        }
        try {
            // The store is seeded before the command name is resolved, so even an unknown command
            // needs a readable seed file.
            SeedLoader.load(Path.of(args[1]));
        } catch (java.io.IOException e) {
            throw new UsageException("cannot read seed data: " + e.getMessage());
        }
        List<String> rest = Arrays.asList(args).subList(3, args.length);
        // each command is a class of this package: api -> ApiCommand.run(rest)
        Class<?> command;
        try {
            // The first letter is upper-cased and "Command" appended: "extend" becomes
            // example.ExtendCommand.
            command = Class.forName("example." + Character.toUpperCase(args[2].charAt(0)) + args[2].substring(1) + "Command");
        } catch (ClassNotFoundException e) {
            throw new UsageException("unknown command: " + args[2]);
        }
        try {
            // Calls the static run(List) with a null receiver; a class without such a method
            // throws NoSuchMethodException, which ends with exit code 1.
            command.getMethod("run", List.class).invoke(null, rest);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapping lets a UsageException thrown inside a command reach the usage branch in
            // main; a cause that is not an Exception stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        // Reached only when the command returned normally, so a failed run prints no changes.
        printChanges();
        return 0;
    }

    /**
     * The name must be a fully qualified class name, as Class.forName takes it.
     */
    static Class<?> pluginClass(String name) throws UsageException {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new UsageException("no such class: " + name);
        }
    }

    static Object plugin(String name) throws Exception {
        // Needs an accessible no-argument constructor; otherwise the reflective exception ends the
        // run with exit code 1.
        return pluginClass(name).getDeclaredConstructor().newInstance();
    }

    private static void printChanges() {
        for (String[] change : Store.changes()) {
            // A saved record is reloaded to show its current data; other kinds of change, or a
            // saved record no longer found, print only kind, entity and id.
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

        /**
         * A repeated flag or parameter overwrites the earlier value.
         */
        final Map<String, String> flags = new HashMap<>();
        final Map<String, String> params = new HashMap<>();

        Options(List<String> args) throws UsageException {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                // A flag always takes the next argument, even another flag: "--rows --bill" sets
                // --rows to "--bill".
                if (arg.startsWith("--")) {
                    if (i + 1 >= args.size()) {
                        throw new UsageException(arg + " needs a value");
                    }
                    flags.put(arg, args.get(++i));
                } else if (arg.contains("=")) {
                    // The split is at the first '=': "a=b=c" gives key "a" and value "b=c".
                    params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                } else {
                    throw new UsageException("unexpected argument: " + arg);
                }
            }
        }

        /**
         * Returns null for an absent flag; callers use this to tell whether an option was given.
         */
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
