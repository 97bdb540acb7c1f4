/*
 * Opens the supplier-analysis and score-analysis lists in the form host over seeded list data. It
 * checks the filters, captions, operations and row shading that the list plug-ins produce, reading
 * them from the record each view keeps of list loads, messages, operations and shown forms.
 */
package kd.scm.src.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

class ListJobsTest {

    /**
     * Emptying the store before each reload keeps one test's saved changes, such as a returned
     * score, out of the next.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/list.json"));
    }

    @Test
    void supplierAnalyListAddsTheConfiguredFilterOfItsForm() {
        // One plug-in class serves two form ids, and each form gets its own configured filter: the
        // first list keeps ids 1 and 3, the second ids 1 and 2.
        assertEquals(List.of("list src_supplieranaly: [1, 3]"),
                FormHost.openList("src_supplieranaly", new Object[0], null, null, new SrcSupplierAnalyList()).record());
        assertEquals(List.of("list src_supplieranaly2: [1, 2]"),
                FormHost.openList("src_supplieranaly2", new Object[0], null, null, new SrcSupplierAnalyList()).record());
    }

    /**
     * A null base type leaves the basetype parameter out entirely rather than mapping it to null;
     * the selected ids become the list's selection.
     */
    private static FormView scoreList(String baseType, Object... selected) {
        Map<String, Object> params = new HashMap<>();
        if (baseType != null) {
            params.put("basetype", baseType);
        }
        return FormHost.openList("src_scoreanalyse", selected, params, null, new SrcScoreAnalyseList());
    }

    /**
     * Notes the record's length before firing, so only the entries caused by these events are
     * returned.
     */
    private static List<String> after(FormView view, String... events) {
        int start = view.record().size();
        for (String event : events) {
            FormHost.fire(view, event);
        }
        return view.record().subList(start, view.record().size());
    }

    @Test
    void scoreAnalyseListReturnsScoresAndOpensTheTaskListOfItsBaseType() {
        // Base type 7 gives the post-qualification caption. Of the selected ids 1 and 3, only 1 is
        // scored, so one score is returned and its scored flag drops to "0".
        FormView view = scoreList("7", 1L, 3L);
        assertEquals("资质后审分析", view.getFormShowParameter().getCaption());
        assertEquals(List.of("success: 已退回1条评分。", "operation return: success"), after(view, "op:return"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(1L, "src_scoreanalyse").getString("scored"));
        // second qualification review: its own audit list
        assertEquals(List.of("operation scoretask: success", "show src_aptitudeaudit2 MainNewTabPage params={}"), after(view, "op:scoretask"));
        // With only id 3, which is unscored, selected, the return is refused with a tip and the
        // operation is cancelled. The scoretask operation then opens the scorer task list filtered
        // to id 1.
        view = scoreList(null, 3L);
        assertEquals(List.of("tip: 请选择已评分的数据。", "operation return: cancelled"), after(view, "op:return"));
        assertEquals(List.of("operation scoretask: success", "show src_scorertask filter=(id = 1) MainNewTabPage params={}"), after(view, "op:scoretask"));
        // Base type 4 gives the pre-qualification caption.
        assertEquals("资质预审分析", scoreList("4").getFormShowParameter().getCaption());
    }

    @Test
    void scoreAnalyseRowsAreShadedByAlternateGroups() {
        // Cache keys are prefixed with the page id; shaded entry ids are kept as a JSON array of
        // strings, so entry 3 appears as "3".
        FormView view = scoreList(null);
        // groups (entry, task, project): rows 1 and 2, row 3, row 4: the second is shaded
        assertEquals("[\"3\"]", SrcScoreAnalyseList.getCache().get(view.getPageId() + "_entryid"));
        assertEquals(true, String.valueOf(SrcScoreAnalyseList.getCache().get(view.getPageId() + "_fieldname")).contains("\"billid\""));
        // Record entry 1 is the shading call for id 3 over the listed columns; entry 0 is the list
        // load.
        assertEquals("row color #eaebef: id in [3] columns [id, project, billid, entryid, supplier, scored]", view.record().get(1));
    }
}
