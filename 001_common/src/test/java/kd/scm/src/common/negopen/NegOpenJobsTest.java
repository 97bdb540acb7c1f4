/*
 * Negotiation-opening steps run against bills from negopen.json, and the test checks what the
 * steps leave in the context and the store. steps builds a SrcNegOpenContext from the negotiation,
 * then invokes the named registered steps of one interface in the caller's order. Prepare steps
 * fill the context, and handlers write back prices, statuses and deletions that later tests read
 * through negRow and loadSingle. The auto-open test runs SrcNegAutoOpenService, which walks due
 * negotiations on its own and does not use steps.
 */
package kd.scm.src.common.negopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;

/** Negotiation 11 (online, project 1) has two quoted rows, one discarded; 12 (offline, project 2) has a pending change; 13 (offline, project 3) is in turn 02. */
class NegOpenJobsTest {

    /**
     * Tests change rows and delete bills, so reseeding before each one keeps their results
     * independent.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/negopen.json"));
    }

    /** As the example's step command: the negotiation's context, then the registered steps named, in order. */
    private static SrcNegOpenContext steps(long negId, Class<?> face, String... simpleNames) throws Exception {
        // The context starts from the stored negotiation, so a step sees only what the seed or an
        // earlier save wrote.
        SrcNegOpenContext context = SrcNegOpenFacade.createContext(BusinessDataServiceHelper.loadSingle(negId, "src_negotiatebill"));
        // Names are walked in the order the caller gives, which fixes the order the steps run in.
        for (String name : simpleNames) {
            // Only instances registered under the interface's simple name are searched; a name
            // that matches none runs nothing, with no error.
            for (Object step : Plugins.instances(face.getSimpleName(), face)) {
                if (step.getClass().getSimpleName().equals(name)) {
                    // process is called by reflection; an exception thrown inside a step comes
                    // back wrapped in InvocationTargetException.
                    face.getMethod("process", SrcNegOpenContext.class).invoke(step, context);
                }
            }
        }
        return context;
    }

    private static DynamicObject negRow(long compId, int index) {
        // Rows are read by position in the quote's entry, so index 0 and 1 follow the seeded
        // order.
        return BusinessDataServiceHelper.loadSingle(compId, "src_purlist_stand").getDynamicObjectCollection("entryentity").get(index);
    }

    @Test
    void prepareMapsNegotiationRowsToQuotedEntriesOnly() throws Exception {
        SrcNegOpenContext context = steps(11, ISrcNegOpenPrepare.class, "SrcQuoteEntryPrepare");
        // The map is keyed by negotiation row ids as strings, one key per quoted entry: "511" and
        // "512".
        assertEquals(Set.of("511", "512"), context.getNegId_quoteEntryMap().keySet());
        // online: quotes not yet quoted are left out
        DynamicObject quote = BusinessDataServiceHelper.loadSingle(52L, "src_purlist_stand");
        // Setting every row of quote 52 to status "A" and saving it makes the same prepare step
        // map nothing on online negotiation 11.
        quote.getDynamicObjectCollection("entryentity").forEach(row -> row.set("entrystatus", "A"));
        SaveServiceHelper.save(new DynamicObject[] {quote});
        assertTrue(steps(11, ISrcNegOpenPrepare.class, "SrcQuoteEntryPrepare").getNegId_quoteEntryMap().isEmpty());
    }

    @Test
    void writeBackCopiesTheConfiguredFieldsAndTheQuoteDate() throws Exception {
        SrcNegOpenContext context = steps(11, ISrcNegOpenPrepare.class, "SrcQuoteEntryPrepare");
        // The first registered handler runs on the prepared context, with no name check.
        Plugins.instances("ISrcNegOpenHandler", ISrcNegOpenHandler.class).get(0).process(context);
        // compareTo ignores scale, so a stored 9.50 still matches 9.5, where BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal("9.5").compareTo(negRow(51, 0).getBigDecimal("price")));
        assertEquals(5, negRow(51, 0).getInt("qty"));
        // The quote date is copied onto the row, not stamped with the current time.
        assertEquals("2026-12-01 09:00:00", negRow(51, 0).getString("quotedate"));
    }

    @Test
    void billStatusOpensTheNegotiationAndItsRows() throws Exception {
        steps(11, ISrcNegOpenHandler.class, "SrcNegBillStatusHandler");
        assertTrue(BusinessDataServiceHelper.loadSingle(11L, "src_negotiatebill").getBoolean("isquotebidopen"));
        // On online negotiation 11, row 0 becomes "B" with a quote date, while row 1 becomes "H".
        assertEquals("B", negRow(51, 0).getString("entrystatus"));
        assertNotNull(negRow(51, 0).getDate("quotedate"));
        assertEquals("H", negRow(51, 1).getString("entrystatus"));
        // offline: every row opened
        steps(12, ISrcNegOpenHandler.class, "SrcNegBillStatusHandler");
        // On offline negotiation 12, the row goes straight to "C".
        assertEquals("C", negRow(53, 0).getString("entrystatus"));
    }

    @Test
    void unauditDeletesTheTurnsQuoteBillsAndCostDetails() throws Exception {
        // Only bill 81 and cost detail 75 are deleted; 82 and 76 are kept.
        steps(11, ISrcNegUnAuditHandler.class, "SrcQuoteBillDeleteHandler");
        assertNull(BusinessDataServiceHelper.loadSingle(81L, "tnd_quotebill"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(82L, "tnd_quotebill"));
        assertNull(BusinessDataServiceHelper.loadSingle(75L, "src_costdetail"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(76L, "src_costdetail"));
    }

    @Test
    void autoOpenOpensDueNegotiationsAndSkipsOnesWithAPendingChange() {
        // Every registered auto task is listed, but only SrcNegAutoOpenService is run, with a
        // fresh context.
        for (IPdsAutoTaskExecutor task : Plugins.instances("IPdsAutoTaskExecutor", IPdsAutoTaskExecutor.class)) {
            if (task instanceof SrcNegAutoOpenService) {
                task.execute(new PdsAutoTaskContext());
            }
        }
        // Negotiation 11 is opened and its price written back, as the handlers do when run one by
        // one.
        assertTrue(BusinessDataServiceHelper.loadSingle(11L, "src_negotiatebill").getBoolean("isquotebidopen"));
        assertEquals(0, new BigDecimal("9.5").compareTo(negRow(51, 0).getBigDecimal("price")));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(61L, "src_purlistf7").getString("entrystatus"));
        // Negotiation 12 stays unopened because of its pending change.
        assertFalse(BusinessDataServiceHelper.loadSingle(12L, "src_negotiatebill").getBoolean("isquotebidopen"));
        // no row left to quote or quoted once the details are handled: the project is opened
        assertEquals("C", BusinessDataServiceHelper.loadSingle(63L, "src_purlistf7").getString("entrystatus"));
        // Project 3 reaches open status "2", while project 2 stays at "1".
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3L, "src_project").getString("openstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(2L, "src_project").getString("openstatus"));
    }
}
