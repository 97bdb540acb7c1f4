/*
 * Tests question and reply handlers on seeded store data. Each test opens a bill's view, builds a
 * question context on it and runs the handlers registered under a name. It then checks the
 * context's success flag and message, or the stored records the handlers changed. Before every
 * test the store is emptied and the common seed is reloaded, so a record edited in one test does
 * not reach another.
 */
package kd.scm.src.common.question;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.question.IPdsQuestionHandler;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.reply.ISrcQuestionUnReplyHandler;

/** Question and reply handlers, loaded by their registered names, on a view of the bill (as the question command does). */
class QuestionJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Clearing before loading keeps records saved by an earlier test out of this one.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    /**
     * Opens the form for the id, with optional page parameters, and makes its data entity the bill
     * in a context with origin "1". Then it runs each handler returned for the name. A handler
     * that is not an IPdsQuestionHandler is cast to ISrcQuestionUnReplyHandler, so any third type
     * would fail with ClassCastException.
     */
    private static PdsQuestionContext run(String name, String form, long id, Map<String, Object> params) {
        FormView view = FormHost.open(form, id, params, null);
        PdsQuestionContext context = new PdsQuestionContext();
        context.setView(view);
        context.setBillObj(view.getModel().getDataEntity());
        context.setOrigin("1");
        for (Object handler : ExtPluginFactory.getInstance().getExtPluginInstancesSingle(name, null)) {
            if (handler instanceof IPdsQuestionHandler) {
                ((IPdsQuestionHandler) handler).process(context);
            } else {
                ((ISrcQuestionUnReplyHandler) handler).process(context);
            }
            // Once a handler has failed, the later handlers do not run, so the returned message
            // comes from the handler that stopped the run.
            if (!context.isSucced()) {
                break;
            }
        }
        return context;
    }

    @Test
    void aQuestionNeedsAProjectAPackageWhenManagedByPackageAndSuppliers() {
        // Question 37 passes every check, question 39 lacks a package name, and question 38 lacks
        // both a project and suppliers.
        PdsQuestionContext ok = run("SrcQuestionQueryVerify", "src_query", 37, null);
        assertTrue(ok.isSucced());
        assertEquals("标段名称不能为空。", run("SrcQuestionQueryVerify", "src_query", 39, null).getMessage());
        // no project and no suppliers: the last failed check gives the message
        assertEquals("供应商范围不能为空。", run("SrcQuestionQueryVerify", "src_query", 38, null).getMessage());
        // a question without content is refused by its own message
        DynamicObject query = Store.find("src_query", 37L);
        // Only the saved record is changed, so the next run shows that the form reads the stored
        // bill when it opens.
        query.set("content", null);
        Store.save(query);
        assertEquals("内容不能为空。", run("SrcQuestionQueryVerify", "src_query", 37, null).getMessage());
    }

    @Test
    void replyPageForSeveralQuestionsHidesTheSingleQuestionFieldsAndListsTheirSuppliers() {
        // Two ids in billids make the page a reply to several questions. The view's call record
        // must show questype hidden, and the supplier scope must hold both questions' suppliers,
        // 701 and 702, after sorting.
        PdsQuestionContext context = run("SrcQuestionReplyPageInit", "src_question", 31, Map.of("billids", "31,32"));
        assertTrue(((FormView) context.getView()).record().contains("visible false: questype"));
        List<Long> scope = context.getView().getModel().getDataEntity().getDynamicObjectCollection("supplierscope2").stream()
                .map(r -> r.getLong("fbasedataid.id")).sorted().collect(Collectors.toList());
        assertEquals(List.of(701L, 702L), scope);
        // With one id the view records no calls at all, so nothing is hidden.
        assertTrue(((FormView) run("SrcQuestionReplyPageInit", "src_question", 31, Map.of("billids", "31")).getView()).record().isEmpty());
    }

    @Test
    void withdrawingARecentReplyClearsEveryReplyOfTheResponderAndItsFiles() {
        // Withdrawing question 34's reply also clears question 35, which has the same responder,
        // and deletes attachment 908.
        assertTrue(run("ISrcQuestionUnReplyHandler", "src_question", 34, null).isSucced());
        for (long id : new long[] {34L, 35L}) {
            DynamicObject question = Store.find("src_question", id);
            assertNull(question.get("replycontent"));
            assertNull(question.get("responder"));
        }
        assertNull(Store.find("bos_attachment", 908L));
        // a file of another panel stays
        assertEquals("keep.pdf", Store.find("bos_attachment", 909L).getString("fattachmentname"));
    }

    @Test
    void aReplyOlderThanTheAllowedMinutesCannotBeWithdrawn() {
        // Without configuration the limit is 5 minutes, and the seeded reply of question 36 is
        // older than that, so its reply content is kept.
        PdsQuestionContext late = run("ISrcQuestionUnReplyHandler", "src_question", 36, null);
        assertEquals("回复时间超过5分钟，不允许撤回", late.getMessage());
        assertEquals("Late", Store.find("src_question", 36L).getString("replycontent"));
        // a configured limit of 30 minutes: a reply 10 minutes ago may go, and the message names the limit
        DynamicObject config = new DynamicObject("pds_extplugin");
        config.set("id", 990L);
        config.set("pluginname", "kd.scm.src.common.question.reply.SrcQuestionUnReplyVerify");
        config.set("replytime", 30);
        Store.put(config);
        DynamicObject question = Store.find("src_question", 36L);
        question.set("replytime", new Date(System.currentTimeMillis() - 10 * 60_000L));
        Store.save(question);
        // A reply 10 minutes old is within 30 minutes, so the withdrawal succeeds.
        assertTrue(run("ISrcQuestionUnReplyHandler", "src_question", 36, null).isSucced());
        question.set("replytime", new Date(System.currentTimeMillis() - 40 * 60_000L));
        // The successful withdrawal cleared the responder, so one is set again before a
        // 40-minute-old reply is tried, which exceeds 30 and is refused.
        question.set("responder", Store.find("bos_user", 22L));
        Store.save(question);
        assertEquals("回复时间超过30分钟，不允许撤回", run("ISrcQuestionUnReplyHandler", "src_question", 36, null).getMessage());
    }
}
