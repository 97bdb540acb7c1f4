/*
 * Checks two edit plugins against the suggestion seed. The scorer-opinion form sums each bill's
 * scores and refuses to close until an opinion is submitted. On submit it stores the opinion, the
 * uploaded attachment and an operation log entry. The supplier filter form fills each row's field
 * types from the chosen fields and saves a comma-joined match-field list. Its save is cancelled
 * when a row names an extension class that does not exist.
 */
package kd.scm.src.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.formplugin.edit.SrcSubmitSuggestionEdit;
import kd.scm.src.formplugin.edit.SrcSupplierFilterEdit;

class SuggestionFilterFormJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Clearing before loading keeps one test's saved records out of the other.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/suggestion.json"));
    }

    @Test
    void scorerOpinionsSumEachBillsScoresAndMustBeSubmittedBeforeClosing() {
        FormView view = BillFormJobsTest.open("src_submitsuggestion", null, null, "src_scoretask:9", new SrcSubmitSuggestionEdit());
        // bill 41: 30 + 25 below its minimum 60, so invalid; bill 42 keeps its stored opinion; 43 is ended
        assertEquals(List.of(41L, 42L), BillFormJobsTest.column(view, "entryentity", "billid"));
        // Bill 41's scorer score is 30 + 25 = 55, the sum of its stored scores; bill 42 shows 70.
        assertEquals(List.of(new BigDecimal(55), new BigDecimal(70)), BillFormJobsTest.column(view, "entryentity", "scorerscore"));
        assertEquals(List.of("2", "2"), BillFormJobsTest.column(view, "entryentity", "isvalid"));
        // Closing while an opinion is still required shows a tip and cancels the close.
        assertEquals(List.of("tip: 当前项目需要提交评审意见，请点“提交”按钮。", "close cancelled"), BillFormJobsTest.after(view, "close"));
        // Removing a file from the attachment panel deletes its stored record at once, as the next
        // check shows.
        BillFormJobsTest.after(view, "remove:attachmentpanel:意见1.pdf");
        assertEquals(null, Store.find("bos_attachment", 51L));
        // The opinion is set on row 0 and a file uploaded before submit; the last recorded line
        // shows that a successful submit closes the form.
        List<String> shown = BillFormJobsTest.after(view, "set:suggestion=同意:0", "upload:attachmentpanel:/tmp/a.pdf", "op:submit");
        assertEquals("closed", shown.get(shown.size() - 1));
        assertEquals("同意", Store.all("src_scoresuggestionf7").stream().filter(obj -> obj.getLong("billid.id") == 41L)
                .findFirst().get().getString("suggestion"));
        // Counting matches, rather than checking existence, also catches the attachment being
        // stored twice.
        assertEquals(1, Store.all("bos_attachment").stream().filter(obj -> "a.pdf".equals(obj.getString("fattachmentname"))
                && "1_1".equals(obj.getString("finterid"))).count());
        assertEquals("提交评标意见", Store.all("pds_bizoperatelog").get(0).getString("optype"));
    }

    @Test
    void supplierFilterFollowsTheChosenFieldsAndSavesItsMatchFieldsUnlessAnExtensionIsMissing() {
        FormView view = BillFormJobsTest.open("src_supplierfilter", 1L, null, null, new SrcSupplierFilterEdit());
        // Field name is chosen on row 0, query and value fields on row 1; the types below are
        // derived per row from those choices.
        BillFormJobsTest.after(view, "set:fieldname=name:0", "set:queryfield=enable:1", "set:valuefield=supplier:1", "op:save");
        assertEquals(List.of("name", "name"), BillFormJobsTest.column(view, "entryentity", "fieldid"));
        assertEquals(List.of("text", "boolean"), BillFormJobsTest.column(view, "entryentity", "queryfieldtype"));
        assertEquals(List.of("text", "basedata"), BillFormJobsTest.column(view, "entryentity", "valuefieldtype"));
        assertEquals("supplier,suppliername", Store.find("src_supplierfilter", 1L).getString("matchfield"));
        // Filter 2 names an extension class that cannot be found, so save is cancelled with a
        // row-numbered error and match fields stay empty.
        view = BillFormJobsTest.open("src_supplierfilter", 2L, null, null, new SrcSupplierFilterEdit());
        assertEquals(List.of("error: 第1行扩展插件kd.scm.src.NoSuchFilter不存在。", "operation save: cancelled"),
                BillFormJobsTest.after(view, "op:save"));
        assertEquals("", Store.find("src_supplierfilter", 2L).getString("matchfield"));
    }
}
