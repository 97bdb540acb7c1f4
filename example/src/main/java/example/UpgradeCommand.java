/*
 * Runs one data upgrade: it checks that CLASS names an IUpgradeService plug-in, reads the optional
 * SQL script and hands both to UpgradeHost.run. It then prints the four fields of the
 * UpgradeResult. The finally block prints the SQL batches that DB recorded and the rows of each
 * changed table as JSON, even when the run throws, so a failed upgrade still shows what it
 * touched.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.Json;
import kd.bos.stub.UpgradeHost;

/** {@code upgrade CLASS [--sql FILE]}: runs the SQL file, then the data upgrade; prints its result and the rows it changed. */
public final class UpgradeCommand {

    private UpgradeCommand() {
    }

    public static void run(List<String> args) throws Exception {
        if (args.isEmpty()) {
            throw new Main.UsageException("upgrade needs CLASS");
        }
        // Everything after CLASS is parsed as options; with CLASS alone the sublist is empty.
        Main.Options options = new Main.Options(args.subList(1, args.size()));
        Object plugin = Main.plugin(args.get(0));
        if (!(plugin instanceof IUpgradeService)) {
            throw new Main.UsageException("not an upgrade service: " + args.get(0));
        }
        String sqlFile = options.get("--sql");
        String script;
        try {
            // Without --sql the script passed on is empty; a failed read becomes a usage error
            // that names the file.
            script = sqlFile == null ? "" : Files.readString(Path.of(sqlFile));
        } catch (java.io.IOException e) {
            throw new Main.UsageException("cannot read " + sqlFile + ": " + e.getMessage());
        }
        try {
            UpgradeResult result = UpgradeHost.run((IUpgradeService) plugin, script);
            System.out.println("success: " + result.isSuccess());
            System.out.println("log: " + result.getLog());
            System.out.println("errorInfo: " + result.getErrorInfo());
            System.out.println("el: " + result.getEl());
        } finally {
            // Each batch is printed from its first two elements, the statement and its row count.
            for (String[] batch : DB.batches()) {
                System.out.println("batch: " + batch[0] + " (" + batch[1] + " rows)");
            }
            UpgradeHost.changedTables().forEach((table, rows) -> {
                System.out.println(table + ":");
                rows.forEach(row -> System.out.println("  " + Json.write(row)));
            });
        }
    }
}
