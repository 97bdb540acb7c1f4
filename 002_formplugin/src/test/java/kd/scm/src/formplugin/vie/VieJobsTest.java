/*
 * Drives the bidding auto-start task, its countdown daemon and the exception form over seeded
 * competition bills. A "clock" system property sets the time the code sees, and it is cleared
 * after each test so it cannot leak into the next. Because countdowns run on pool threads, the
 * task test waits for the pools to drain before reading any status.
 */
package kd.scm.src.formplugin.vie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.bos.threads.ThreadPools;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.src.common.vie.SrcVieFactory;

/** At 10:00 bid 1 is due with two quotes, bid 2 is due without quotes, bid 3 is not due, bid 4 is bidding. */
class VieJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/vie.json"));
        // The clock is set after seeding, at the time the class comment's schedule is stated for,
        // and before any code reads the current time.
        System.setProperty("clock", "2026-12-17 10:00:00");
    }

    @AfterEach
    void clock() {
        // Clearing the clock in an AfterEach runs even when an assertion fails.
        System.clearProperty("clock");
    }

    private static String bidStatus(String entity, long id) {
        // Loads the bill fresh from the store, so a status written by another thread is seen.
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("bidstatus");
    }

    @Test
    void autoStartStartsTheDueBidWithQuotesAndItsCountdownEndsIt() throws Exception {
        // as the example's task command: the scheduler runs the task, then its countdown threads end
        new SrcVieAutoStartService().execute(new PdsAutoTaskContext());
        // Blocks until the countdown threads started by the task have finished, so the statuses
        // below are read after they change.
        ThreadPools.awaitAll();
        // Bid 1's first turn opens at the clock time, and bid 1 and both its quotes end as D; bid
        // 2 (no quotes) and bid 3 (not due) stay B.
        assertEquals("2026-12-17 10:00:00", BusinessDataServiceHelper.loadSingle(1L, "src_competebill")
                .getDynamicObjectCollection("turnsentry").get(0).getString("turnsopendate"));
        assertEquals(List.of("D", "D", "D"), List.of(bidStatus("src_competebill", 1), bidStatus("tnd_quotebill", 101), bidStatus("tnd_quotebill", 102)));
        assertEquals(List.of("B", "B"), List.of(bidStatus("src_competebill", 2), bidStatus("src_competebill", 3)));
        // at noon nothing is due
        Store.clear();
        SeedLoader.load(Path.of("../example/data/vie.json"));
        System.setProperty("clock", "2026-12-17 12:00:00");
        new SrcVieAutoStartService().execute(new PdsAutoTaskContext());
        ThreadPools.awaitAll();
        assertEquals("B", bidStatus("src_competebill", 1));
        // the clock runs on from its setting: bid 4's countdown ends it at its end time, a second after 10:09:59
        System.setProperty("clock", "2026-12-17 10:09:59");
        // The preemptive timeout fails the test instead of hanging if the countdown never reaches
        // bid 4's end time; the daemon runs on a context the factory builds for bid 4.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(SrcVieFactory.getSrcVieInitContext().createVieContext(4L)));
        assertEquals("D", bidStatus("src_competebill", 4));
    }

    private static FormView exception(String... events) {
        // billid is passed as the string "4" and ties the exception form to competition bill 4.
        Map<String, Object> params = new HashMap<>();
        params.put("billid", "4");
        // Every call opens a fresh form, so each record holds only that call's events.
        FormView view = FormHost.open("src_vieexception", 1L, params, null, new SrcVieExceptionPlugin());
        for (String event : events) {
            FormHost.fire(view, event);
        }
        return view;
    }

    @Test
    void exceptionNeedsResultOpinionAndDelayThenExtendsOrEndsTheBid() {
        // Result, opinion and delay are checked in that order, and only the first missing one is
        // reported, with the confirm operation cancelled.
        assertEquals(List.of("error: 处理结果不能为空", "operation confirm: cancelled"), exception("op:confirm").record());
        assertEquals(List.of("error: 处理意见不能为空", "operation confirm: cancelled"), exception("set:result=F", "op:confirm").record());
        assertEquals(List.of("error: 延长时间(分钟)必须大于0", "operation confirm: cancelled"), exception("set:result=F", "set:opinion=断网", "op:confirm").record());
        // Result F with a five-minute delay extends bid 4's first-turn end date by five minutes.
        assertEquals(List.of("message: 竞价已延长5分钟。", "operation confirm: success"),
                exception("set:result=F", "set:opinion=断网", "set:delaytime=5", "op:confirm").record());
        assertEquals("2026-12-17 10:15:00", BusinessDataServiceHelper.loadSingle(4L, "src_competebill")
                .getDynamicObjectCollection("turnsentry").get(0).getString("turnsenddate"));
        // Result E ends bid 4 at once and sets it to D.
        assertEquals(List.of("message: 竞价已结束。", "operation confirm: success"), exception("set:result=E", "set:opinion=已报完", "op:confirm").record());
        assertEquals("D", bidStatus("src_competebill", 4));
        // the supplier's quote in bidding ends with it
        assertEquals("D", bidStatus("tnd_quotebill", 103));
    }
}
