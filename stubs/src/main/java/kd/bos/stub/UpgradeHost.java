// Stand-in for the platform's upgrade host: runs an SQL script on the database (tables and rows the
// upgrade finds), then the data upgrade, and reads back the tables its batches wrote.
package kd.bos.stub;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class UpgradeHost {

    /** The database route the upgrade is given. */
    public static final String ROUTE = "scm";

    private static final Pattern WRITTEN = Pattern.compile("^\\s*(?:update|insert\\s+into|delete\\s+from)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    private static int firstBatch;

    private UpgradeHost() {
    }

    /** Runs the script (may be empty), then the upgrade; a failing upgrade throws. */
    public static UpgradeResult run(IUpgradeService plugin, String script) throws SQLException {
        try (Connection conn = DB.connection()) {
            RunScript.execute(conn, new StringReader(script));
        }
        firstBatch = DB.batches().size();
        return plugin.beforeExecuteSqlWithResult("1.0", "1", ROUTE, null);
    }

    /** Table -> its rows (columns in lower case), for each table the last run's batches wrote. */
    public static Map<String, List<Map<String, Object>>> changedTables() throws SQLException {
        Set<String> tables = new LinkedHashSet<>();
        List<String[]> batches = DB.batches();
        for (String[] batch : batches.subList(firstBatch, batches.size())) {
            Matcher m = WRITTEN.matcher(batch[0]);
            if (m.find()) {
                tables.add(m.group(1).toLowerCase());
            }
        }
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        try (Connection conn = DB.connection(); Statement stmt = conn.createStatement()) {
            for (String table : tables) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet rs = stmt.executeQuery("select * from " + table + " order by 1")) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getObject(c));
                        }
                        rows.add(row);
                    }
                }
                result.put(table, rows);
            }
        }
        return result;
    }
}
