// Stand-in for the platform: runs the given SQL over JDBC on H2 (URL from the system property db.url,
// default an in-memory database) and records each batch it ran.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static final List<String[]> BATCHES = new ArrayList<>();

    /** Stand-in internals: a connection to the database. */
    public static Connection connection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:scm;DB_CLOSE_DELAY=-1"));
    }

    /** The rows are read at once; the data set only hands them out. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection conn = connection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.put(meta.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(new Row(row));
                }
            }
            return new DataSet() {
                @Override
                public Iterator<Row> iterator() {
                    return rows.iterator();
                }

                @Override
                public void close() {
                    rows.clear();
                }
            };
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    /** Runs the statement once per parameter array, in one batch. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = connection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (Object[] param : params) {
                for (int i = 0; i < param.length; i++) {
                    stmt.setObject(i + 1, param[i]);
                }
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        synchronized (BATCHES) {
            BATCHES.add(new String[] {sql, String.valueOf(params.size())});
        }
    }

    /** Stand-in internals: the batches run so far, {sql, number of parameter arrays}. */
    public static List<String[]> batches() {
        synchronized (BATCHES) {
            return new ArrayList<>(BATCHES);
        }
    }
}
