/*
 * Checks the sourcing calculation steps against seeded data. Each test builds a project's
 * calculation context through `step`, runs every plugin registered under one step interface on it,
 * and then reads the context or reloads the stored purchase-list rows. `set` changes one stored
 * field between runs, so a test can rerun the same step on altered data and compare the results.
 * The context is built fresh on each call, so a test never sees state left in an earlier context.
 */
package kd.scm.src.common.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.common.calc.rank.ISrcRankResult;
import kd.scm.src.common.calc.rank.ISrcRankSorter;
import kd.scm.src.common.calc.ratio.ISrcRatioPrepare;
import kd.scm.src.common.calc.total.ISrcTotalPrepare;
import kd.scm.src.common.calc.total.ISrcTotalProcess;

/** Project 1: three suppliers, 103 discarded; project 2 has no data. */
class CalcStepJobsTest {

    /**
     * Runs before every test, so each test starts from the data in /calc.json and not from what an
     * earlier test saved.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/calc.json"));
    }

    /** As the example's step command: the project's context, then the step registered under its interface. */
    private static SrcCalcContext step(Class<?> face, long projectId, Consumer<SrcCalcContext> setup) throws Exception {
        // A new global context is made on each call, so flags such as the discarded-supplier flag
        // start unset on every run.
        SrcCalcContext context = SrcCalcHelper.createContext("src_project", projectId, new SrcGlobalCalcContext(), true);
        // Setup runs before any step, so tests can preset the rank calculation type, the order
        // ratio results or custom map entries that the step reads.
        setup.accept(context);
        // Plugins are looked up by the interface's simple name, for example "ISrcRankSorter", and
        // every instance gets the same context in the order returned; if none is registered, the
        // context comes back as created.
        for (Object step : Plugins.instances(face.getSimpleName(), face)) {
            // Reflection is needed because `face` is only a `Class<?>`; an exception thrown by
            // `process` arrives wrapped in an InvocationTargetException and fails the test.
            face.getMethod("process", SrcCalcContext.class).invoke(step, context);
        }
        return context;
    }

    private static DynamicObject row(long id) {
        // Each call reloads the row from the store, so assertions see what a step saved and not
        // the context's copies.
        return BusinessDataServiceHelper.loadSingle(id, "src_purlistf7");
    }

    /**
     * Loads the stored object, changes a single property and saves it back, so the next step run
     * reads the new value.
     */
    private static void set(String entity, long id, String property, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        obj.set(property, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void discardedSupplierRowsBecomeInvalidAndOthersOpenedAgain() throws Exception {
        // On project 1 the step marks the global context as having handled a discarded supplier.
        assertTrue(step(ISrcCalculate.class, 1, c -> { }).getGlobalContext().isHandleDiscardSup());
        // Row 23 is expected to have entry status "G", rank 0 and system result "3", while row 22
        // keeps "C".
        assertEquals("G", row(23).getString("entrystatus"));
        assertEquals(0, row(23).getInt("rank"));
        assertEquals("3", row(23).getString("sysresult"));
        assertEquals("C", row(22).getString("entrystatus"));
        // the supplier is no longer discarded: its row is opened again
        set("src_bidopensupplier", 13, "isdiscard", false);
        step(ISrcCalculate.class, 1, c -> { });
        assertEquals("C", row(23).getString("entrystatus"));
        // no opened suppliers: nothing done, the flag stays unset
        assertFalse(step(ISrcCalculate.class, 2, c -> { }).getGlobalContext().isHandleDiscardSup());
    }

    @Test
    void ratioFilterTakesTheOrderRatioResultsFromTheParameter() throws Exception {
        SrcCalcContext context = step(ISrcRatioPrepare.class, 1, c -> { });
        assertEquals(List.of("1", "2", "5"), context.getOrderRatioResults());
        assertTrue(context.getPurlistFilter().test(row(21)));
        assertFalse(context.getPurlistFilter().test(row(22)));
        DynamicObject param = new DynamicObject("bos_appparam");
        param.set("appid", "0DUM2+6E41IA");
        param.set("orderratio", ",1,9,");
        SaveServiceHelper.save(new DynamicObject[] {param});
        // Saving the app parameter with ",1,9," replaces the default list, and the leading and
        // trailing commas yield no empty entries.
        assertEquals(List.of("1", "9"), step(ISrcRatioPrepare.class, 1, c -> { }).getOrderRatioResults());
    }

    @Test
    void totalFilterKeepsOnlyResultsOfTheOrderRatio() throws Exception {
        SrcCalcContext context = step(ISrcTotalPrepare.class, 1, c -> { });
        assertTrue(context.getPurlistFilter().test(row(21)));
        // The total filter accepts row 21 but rejects row 23, unlike the ratio filter, which
        // rejected row 22.
        assertFalse(context.getPurlistFilter().test(row(23)));
    }

    @Test
    void totalSumsEachRowsShareRoundedToTheCurrencyPrecision() throws Exception {
        // 0.5 x 33.35 = 16.675 -> 16.68, + 0.5 x 200 + 0 x 300
        DynamicObject bill = step(ISrcTotalProcess.class, 1, c -> { }).getBillObjs()[0];
        // 16.68 + 100.00 + 0 = 116.68, kept at two decimals.
        assertEquals(new BigDecimal("116.68"), bill.getBigDecimal("sumamount"));
        assertEquals(new BigDecimal("131.85"), bill.getBigDecimal("sumtaxamount"));
        // by decision the decided amounts are summed as they are
        set("src_purlistf7", 21, "price6", 10);
        // With "isbydecision" in the custom map and row 21's decided amount set to 10, the total
        // is 10.00.
        bill = step(ISrcTotalProcess.class, 1, c -> c.getGlobalContext().getCustomMap().put("isbydecision", true)).getBillObjs()[0];
        assertEquals(new BigDecimal("10.00"), bill.getBigDecimal("sumamount"));
        // ratio type 9: confirmed quantity over quantity
        set("src_project_rule", 1, "ratiotype", "9");
        set("src_purlistf7", 22, "qty", 4);
        set("src_purlistf7", 22, "cfmqty", 1);
        // Row 22's share becomes 1 / 4 = 0.25, and the expected total is 50.00.
        assertEquals(new BigDecimal("50.00"), step(ISrcTotalProcess.class, 1, c -> { }).getBillObjs()[0].getBigDecimal("sumamount"));
        // A project without purchase-list data leaves the bill objects null rather than an empty
        // array.
        assertNull(step(ISrcTotalProcess.class, 2, c -> { }).getBillObjs());
    }

    private static List<Long> sorted(SrcCalcContext context) {
        // Supplier ids in the order the assessment array holds after the sorter has run.
        return Arrays.stream(context.getAssessArray()).map(a -> a.getLong("supplier_id")).collect(Collectors.toList());
    }

    @Test
    void assessmentsRankByScoreThenAmountThenDeliverDate() throws Exception {
        assertEquals(List.of(103L, 101L, 102L), sorted(step(ISrcRankSorter.class, 1, c -> { })));
        // Rank calculation type "2" swaps suppliers 101 and 102, while 103 stays first.
        assertEquals(List.of(103L, 102L, 101L), sorted(step(ISrcRankSorter.class, 1, c -> c.setRankCalcType("2"))));
        // same score and amount: the earlier delivery (102) first
        set("src_bidassess_biz", 41, "bizamount", 120);
        assertEquals(List.of(103L, 102L, 101L), sorted(step(ISrcRankSorter.class, 1, c -> { })));
    }

    @Test
    void rankResultsAreWrittenToThePurchaseListRows() throws Exception {
        // Only ISrcRankResult runs here, so the order ratio results a prepare step would supply
        // are preset by hand.
        SrcCalcContext context = step(ISrcRankResult.class, 1, c -> c.setOrderRatioResults(List.of("1", "2", "5")));
        // The row is taken from the context's list, since the assertions check what the step wrote
        // into it.
        DynamicObject row23 = context.getPurlistList().stream().filter(r -> r.getLong("id") == 23).findFirst().get();
        assertEquals(1, row23.getInt("firstrank"));
        assertEquals("3", row23.getString("sysresult"));
        assertEquals(BigDecimal.ZERO, row23.getBigDecimal("price7"));
        DynamicObject row22 = context.getPurlistList().stream().filter(r -> r.getLong("id") == 22).findFirst().get();
        assertEquals("2", row22.getString("result"));
        assertEquals(new BigDecimal("50"), row22.getBigDecimal("orderratio"));
        // With reset turned off, the step leaves the context's purchase list null.
        assertNull(step(ISrcRankResult.class, 1, c -> c.setResetPurlist(false)).getPurlistList());
    }
}
