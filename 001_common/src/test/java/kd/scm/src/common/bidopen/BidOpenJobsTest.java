/*
 * Runs the bid-opening handlers and the automatic opening task against the bidopen seed data, then
 * checks the stored rows. The handle helper fills the page cache the handlers read: filters for
 * quoted rows, the serialized open-component rows and the operation key. It then runs the one
 * ISrcBidOpenHandler whose class simple name matches.
 */
package kd.scm.src.common.bidopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.task.IPdsAutoTaskExecutor;
import kd.scm.pds.common.task.PdsAutoTaskContext;

/** Project 1: package 5 with two quoted tenderers; project 2 has a pending opening-date change; bill 3 has nothing quoted. */
class BidOpenJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/bidopen.json"));
    }

    /** As the example's step command: the bid-open page with its open component, quoted rows selected, then the handler. */
    private static FormView handle(String simpleName, long billId, String opKey) {
        FormView view = FormHost.open("src_bidopen", billId, new HashMap<>(), null);
        // One serialized filter, the project's purchase-list rows with entry status B, serves as
        // both the technical and the business filter.
        String quoted = new QFilter("project", "=", billId).and("entrystatus", "=", "B").toSerializedString();
        view.getPageCache().put("tecfilter", quoted);
        view.getPageCache().put("bizfilter", quoted);
        // The open-component rows are loaded by billid and all marked for technical opening before
        // they are serialized, so a handler reading bizobject sees istecopen true on every row.
        DynamicObject[] openRows = BusinessDataServiceHelper.load("src_bidopenpackage", "id", new QFilter("billid", "=", billId).toArray());
        for (DynamicObject openRow : openRows) {
            openRow.set("istecopen", true);
        }
        view.getPageCache().put("bizobject", DynamicObjectSerializeUtil.serialize(openRows, null));
        // opKey may be null, as in the old-data delete test; the confirm test passes tecopen.
        view.getPageCache().put("opkey", opKey);
        SrcBidOpenContext context = new SrcBidOpenContext();
        context.setView(view);
        Plugins.instances("ISrcBidOpenHandler", ISrcBidOpenHandler.class).stream()
                .filter(h -> h.getClass().getSimpleName().equals(simpleName)).findFirst().get().process(context);
        return view;
    }

    @Test
    void reopeningVoidsScoreTasksAndClearsSummariesAndPushFlags() {
        handle("SrcBidOpenOldDataDelete", 1, null);
        // Score task 401 is set to E while 402 keeps B, so not every score task of the project is
        // voided.
        assertEquals("E", BusinessDataServiceHelper.loadSingle(401L, "src_scoretask").getString("bizstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(402L, "src_scoretask").getString("bizstatus"));
        assertNull(BusinessDataServiceHelper.loadSingle(501L, "src_bidassess_tec"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(11L, "src_bidopensupplier").getString("isbidpush"));
    }

    @Test
    void manualOpeningOpensTheSelectionAndPushesScoreTasks() {
        FormView view = handle("SrcBidOpenConfirmHandle", 1, "tecopen");
        assertTrue(view.record().contains("message: 开标成功。"));
        DynamicObject openRow = BusinessDataServiceHelper.loadSingle(21L, "src_bidopenpackage");
        assertTrue(openRow.getBoolean("istecopen"));
        // A technical opening sets istecopen on the open row and leaves isbizopen false.
        assertFalse(openRow.getBoolean("isbizopen"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(31L, "src_purlistf7").getString("entrystatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(12L, "src_bidopensupplier").getString("istecopen"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(1L, "src_project").getString("openstatus"));
        // A score task tied to config entry 301 shows that score tasks were pushed.
        assertTrue(QueryServiceHelper.exists("src_scoretask", new QFilter("configentry", "=", 301L).toArray()));
        // nothing quoted: the opening is refused and rolled back
        view = handle("SrcBidOpenConfirmHandle", 3, "tecopen");
        assertEquals("tip: 开标未成功，原因：没有可开标的投标文件。", view.record().get(view.record().size() - 1));
    }

    @Test
    void autoOpenOpensDueProjectsAndLeavesOnesWithAPendingChange() {
        Plugins.instances("IPdsAutoTaskExecutor", IPdsAutoTaskExecutor.class).stream()
                .filter(task -> task instanceof SrcBidAutoOpenService).findFirst().get().execute(new PdsAutoTaskContext());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(32L, "src_purlistf7").getString("entrystatus"));
        assertTrue(BusinessDataServiceHelper.loadSingle(21L, "src_bidopenpackage").getBoolean("isbizopen"));
        assertTrue(QueryServiceHelper.exists("src_scoretask", new QFilter("configentry", "=", 301L).toArray()));
        // Row 33 stays at B and project 2 keeps openstatus 1, so the project with a pending
        // opening-date change is not opened.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(33L, "src_purlistf7").getString("entrystatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(2L, "src_project").getString("openstatus"));
    }
}
