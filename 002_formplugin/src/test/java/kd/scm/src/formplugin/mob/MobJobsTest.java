/*
 * Drives the mobile data handlers over seeded project and compare bills. Each handler gets its own
 * context, bound to the opened view and to its data entity, and runs init, get and set in that
 * order. The tests then read the entry rows or the view record that the handler leaves.
 */
package kd.scm.src.formplugin.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;

/** Project 1: two rows to quote, one opened row with two business scores, two attachments; 2: nothing; 3: one attachment form file. */
class MobJobsTest {

    /**
     * Emptying the store before each reload keeps each test on the seeded projects alone.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/mob.json"));
    }

    /** As the example's mob command: the bill's view, each handler on its own context. */
    private static FormView page(String formId, long id, IPdsMobDataHandler... handlers) {
        // The view is opened without a form plug-in, so only the handlers below act on it.
        FormView view = FormHost.open(formId, id, null, null);
        for (IPdsMobDataHandler handler : handlers) {
            // A fresh context for every handler keeps one handler's fetched data from feeding the
            // next.
            PdsMobDataContext context = new PdsMobDataContext();
            context.setView(view);
            context.setBillObj(view.getModel().getDataEntity(true));
            // The same fixed order, init, then get, then set, is used for every handler.
            handler.initContext(context);
            handler.getData(context);
            handler.setData(context);
        }
        return view;
    }

    private static List<Long> ids(FormView view, String entry, String field) {
        // Maps each row of the named entry to the long in the given field, keeping row order.
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getLong(field)).collect(Collectors.toList());
    }

    @Test
    void purlistHandlerShowsTheRowsOfTheFormsStage() {
        // The same handler shows different rows by form: the project bill shows its two rows to
        // quote, and the compare bill shows its one opened row.
        assertEquals(List.of(11L, 12L), ids(page("src_project", 1, new SrcMobPurlistHandler()), "entry_purlist", "id_purlist"));
        assertEquals(List.of(13L), ids(page("src_compare", 1, new SrcMobPurlistHandler()), "entry_purlist", "id_purlist"));
    }

    @Test
    void resultHandlerShowsTheBusinessScoresOfTheBill() {
        // Compare bill 1 gets its two business scores; project 2 has none, so the entry stays
        // empty.
        assertEquals(List.of(21L, 22L), ids(page("src_compare", 1, new SrcMobResultHandler()), "entry_result", "id_result"));
        assertEquals(List.of(), ids(page("src_project", 2, new SrcMobResultHandler()), "entry_result", "id_result"));
    }

    @Test
    void attachHandlerBindsTheFirstFilesFoundOrHidesThePanel() {
        // Project 1 binds its two attachments, project 3 binds its one attachment-form file, and
        // project 2 has none, so the panel is hidden.
        assertEquals(List.of("attachments attachmentpanel: 2"), page("src_project", 1, new SrcMobAttachHandler()).record());
        assertEquals(List.of("attachments attachmentpanel: 1"), page("src_project", 3, new SrcMobAttachHandler()).record());
        assertEquals(List.of("visible false: attachmentpanel"), page("src_project", 2, new SrcMobAttachHandler()).record());
    }
}
