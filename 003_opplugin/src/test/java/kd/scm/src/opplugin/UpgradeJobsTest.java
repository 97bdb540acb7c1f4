/*
 * Tests two upgrade plugins through UpgradeHost.run, which takes the plugin and the SQL that
 * builds and fills its tables and returns an UpgradeResult. UpgradeHost.changedTables maps a table
 * name to its written rows as column maps, and DB.batches records each batch, whose element at
 * index 1 is read as a size such as "200". The contract tests share CONTRACT_TABLES, which drops
 * and recreates both tables so each run starts empty.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.UpgradeHost;

class UpgradeJobsTest {

    /**
     * fbdsupplierid defaults to 0, and the plugin fills only entries still at 0 from the number in
     * the main table with the same fentryid.
     */
    private static final String CONTRACT_TABLES = "drop table if exists t_src_contractentry;"
            + "drop table if exists t_src_contractentry_a;"
            + "create table t_src_contractentry (fentryid bigint primary key, fsuppliernumber varchar(50));"
            + "create table t_src_contractentry_a (fentryid bigint primary key, fbdsupplierid bigint default 0);";

    private static List<Object> column(String table, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        // get returns null for a table that was not changed, and the loop then throws a
        // NullPointerException.
        for (Map<String, Object> row : UpgradeHost.changedTables().get(table)) {
            values.add(row.get(column));
        }
        return values;
    }

    @Test
    void applyQtyCopiesAll450RowsInPagesOf200() throws Exception {
        // The batch count is taken before the run so that only this run's batches are compared.
        int batches = DB.batches().size();
        // The database's system_range fills ids 1 to 450 with freqqty2 = id + 0.5 and fdemandqty
        // left at 0; 450 rows in pages of 200 gives batches of 200, 200 and 50.
        UpgradeResult result = UpgradeHost.run(new SrcApplyQtyUpgradePlugin(), "drop table if exists t_src_applyentry;"
                + "create table t_src_applyentry (fentryid bigint primary key, freqqty2 decimal(23,10), fdemandqty decimal(23,10) default 0);"
                + "insert into t_src_applyentry (fentryid, freqqty2) select x, x + 0.5 from system_range(1, 450);");
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertEquals("获取总数据量450\n旧数据升级执行完毕", result.getLog());
        assertEquals(List.of("200", "200", "50"), DB.batches().subList(batches, DB.batches().size()).stream().map(b -> b[1]).toList());
        List<Map<String, Object>> rows = UpgradeHost.changedTables().get("t_src_applyentry");
        assertEquals(450, rows.size());
        // compareTo is used so that a scale difference between the two decimals does not fail the
        // check.
        rows.forEach(row -> assertEquals(0, ((java.math.BigDecimal) row.get("freqqty2")).compareTo((java.math.BigDecimal) row.get("fdemandqty"))));
    }

    @Test
    void contractSupplierIdIsTheNumberOfEntriesStillAtZero() throws Exception {
        // Entries 1 and 2 parse '1001' and '1002' into 1001 and 1002; entry 3 keeps 555.
        UpgradeResult result = UpgradeHost.run(new SrcContractEntryBdSupplierUpgradePlugin(), CONTRACT_TABLES
                + "insert into t_src_contractentry values (1, '1001'), (2, '1002'), (3, '1003'), (4, '');"
                + "insert into t_src_contractentry_a values (1, 0), (2, 0), (3, 555), (4, 0);");
        assertTrue(result.isSuccess());
        // 3 already has an id, 4 has no number
        assertEquals(List.of(1001L, 1002L, 555L, 0L), column("t_src_contractentry_a", "fbdsupplierid"));
    }

    @Test
    void nonNumericSupplierNumberFailsTheUpgrade() throws Exception {
        // Parsing 'ABC' fails, and the exception message is the log so far followed by the
        // NumberFormatException text.
        KDBizException e = assertThrows(KDBizException.class, () -> UpgradeHost.run(new SrcContractEntryBdSupplierUpgradePlugin(),
                CONTRACT_TABLES + "insert into t_src_contractentry values (1, '1001'), (2, 'ABC');"
                        + "insert into t_src_contractentry_a values (1, 0), (2, 0);"));
        assertEquals("获取总数据量2\nFor input string: \"ABC\"", e.getMessage());
        // the page failed before its batch: nothing written
        assertEquals(Map.of(), UpgradeHost.changedTables());
    }
}
