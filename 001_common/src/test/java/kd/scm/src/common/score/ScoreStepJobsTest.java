/*
 * Tests the scoring steps on score form 1. A score context is built from the shared view and
 * pointed at one row of score_entry. Calculation data is prepared when the row's value is numeric,
 * and then every step registered for a given interface runs. The assertions read the context's
 * ratios, score and verify message, or the values and call record left on the view. Some tests
 * also call the load-data and query-filter steps directly.
 */
package kd.scm.src.common.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.common.score.prepare.ISrcScoreGetQFilter;
import kd.scm.src.common.score.prepare.ISrcScoreLoadData;
import kd.scm.src.common.score.process.ISrcScoreCalcPrepare;
import kd.scm.src.common.score.process.ISrcScoreCalcScore;
import kd.scm.src.common.score.verify.ISrcScoreVerifyData;

/** Score form 1: row 0 value 80 of an index scored 20, row 1 "abc", row 2 an option 12 over 10, row 3 below its minimum. */
class ScoreStepJobsTest {

    /**
     * The view is opened once per test and reused by every step call, so a value changed through
     * it is seen by later calls in the same test.
     */
    private FormView view;

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/score.json"));
        view = FormHost.open("src_scoreassist", 1L, new HashMap<>(), null);
    }

    /** As the example's step command: the form's context on the row, its prepared data, then the registered steps. */
    private SrcScoreContext step(Class<?> face, int row) throws Exception {
        // The calc data is prepared only for a numeric value, so row 1 ("abc") reaches the steps
        // without ratios or a calculated value.
        SrcScoreContext context = SrcScoreFacade.createScoreContext(view);
        context.setCurrentRowIndex(row);
        context.setCurrentScoreRow(view.getModel().getEntryRowEntity("score_entry", row));
        context.setTxtValue(context.getCurrentScoreRow().getString("value"));
        if (SrcScoreHelper.isNumberValue(context.getCurrentScoreRow(), "value")) {
            SrcScoreFacade.prepareCalcData(context);
        }
        // Steps are found under the interface's simple name, and process is looked up by
        // reflection, so any interface with process(SrcScoreContext) can be passed. A failing step
        // does not stop the rest.
        for (Object step : Plugins.instances(face.getSimpleName(), face)) {
            face.getMethod("process", SrcScoreContext.class).invoke(step, context);
        }
        return context;
    }

    @Test
    void calcPrepareGivesRatiosAndTheCalculatedValue() throws Exception {
        // Row 0 holds value 80 on an index scored 20. The ratio is 20/100 = 0.2, and the
        // calculated value is 80×0.2 = 16, written as "80×20/100=16.00".
        SrcScoreContext context = step(ISrcScoreCalcPrepare.class, 0);
        assertEquals(new BigDecimal("0.2"), context.getIndexRatio());
        // compareTo ignores scale, so 16 and 16.00 compare equal.
        assertEquals(0, new BigDecimal("16").compareTo(context.getCalcValue()));
        assertEquals("80×20/100=16.00", context.getSbValue().toString());
    }

    @Test
    void calcScoreScoresAValueAndRefusesAnOptionOverTheIndexScore() throws Exception {
        SrcScoreContext context = step(ISrcScoreCalcScore.class, 0);
        assertEquals(0, new BigDecimal("16").compareTo(context.getScore()));
        assertTrue(context.isScorerScored());
        // Row 2's option value 12 exceeds its index score of 10, so the row is neither verified
        // nor scored. The message that remains is the invalid-value one, because it is set after
        // the option's message.
        context = step(ISrcScoreCalcScore.class, 2);
        assertFalse(context.isVerifySucced());
        assertFalse(context.isScorerScored());
        // the option's message is followed by the invalid-value one
        assertEquals("评估值无效，请重新输入。", context.getVerifyMessage());
    }

    @Test
    void inputCheckClearsAnInvalidNumberAndKeepsAValidOne() throws Exception {
        // Row 1 ("abc") is not a number, so the message names row 2 (rows count from 1) and the
        // stored value is cleared. A valid value, such as row 0's 80, is kept.
        SrcScoreContext context = step(ISrcScoreVerifyData.class, 1);
        assertEquals("第2行评分值无效，请重新输入。", context.getVerifyMessage());
        assertNull(view.getModel().getValue("value", 1));
        assertTrue(step(ISrcScoreVerifyData.class, 0).isVerifySucced());
        assertEquals("80", view.getModel().getValue("value", 0));
    }

    @Test
    void minMaxCheckRefusesValuesOutsideTheBounds() throws Exception {
        // Row 3's value 3 is below its minimum of 5. Lowering row 0's maximum to 50 then makes its
        // 80 too large.
        assertEquals("第4行评估值(3.00)<最低得分(5.00)", step(ISrcScoreVerifyData.class, 3).getVerifyMessage());
        view.getModel().setValue("itemmaxscore", new BigDecimal(50), 0);
        assertEquals("第1行评估值(80.00)>最高得分(50.00)", step(ISrcScoreVerifyData.class, 0).getVerifyMessage());
    }

    @Test
    void afterCopyVerifiesCopiedRowsAndShowsTheMessage() throws Exception {
        // Running the ISrcScore steps resets iscopy to "0" on copied rows 0 and 2. The view's
        // record shows the option message for row 3, which is row 2 counted from 0.
        step(ISrcScore.class, 0);
        assertEquals("0", view.getModel().getValue("iscopy", 0));
        assertEquals("0", view.getModel().getValue("iscopy", 2));
        assertTrue(view.record().stream().anyMatch(line -> line.contains("第3行评估值(12)大于指标分值(10.00)，请重新输入")));
    }

    @Test
    void loadDataRefillsTheEntryFromTheScoreData() {
        SrcScoreContext context = SrcScoreFacade.createScoreContext(view);
        DynamicObjectCollection scoreObjs = new DynamicObjectCollection("src_scoreanalyse");
        // The analyses of bill 1 are loaded with only the id field and wrapped in a collection
        // typed src_scoreanalyse before the first registered loader refills the entry.
        scoreObjs.addAll(Arrays.asList(BusinessDataServiceHelper.load("src_scoreanalyse", "id", new QFilter("billid", "=", 1L).toArray())));
        context.setScoreObjs(scoreObjs);
        Plugins.instances("ISrcScoreLoadData", ISrcScoreLoadData.class).get(0).process(context);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("score_entry");
        assertEquals(2, rows.size());
        // unscored, zero and no note: cleared; veto 0 becomes 9; the name from the supplier
        assertNull(rows.get(0).get("value"));
        assertEquals("9", rows.get(0).getString("scorerveto"));
        assertEquals("S1", rows.get(0).getString("suppliername"));
        assertEquals("85.5", rows.get(1).getString("value"));
        assertTrue(rows.get(1).getBoolean("scorerscored"));
    }

    /**
     * Builds the least an index needs for the filter's test: id 1, a project id and an index type
     * with the given basetype.
     */
    private static DynamicObject index(long projectId, String baseType) {
        DynamicObject indexType = new DynamicObject("src_indextype");
        indexType.set("basetype", baseType);
        DynamicObject index = new DynamicObject("src_scoreindex");
        index.set("indextype", indexType);
        index.set("id", 1L);
        index.set("project", projectId);
        return index;
    }

    @Test
    void costIndexesOnlyForProjectsWithABizOpenedPackage() {
        ISrcScoreGetQFilter step = Plugins.instances("ISrcScoreGetQFilter", ISrcScoreGetQFilter.class).get(0);
        QFilter filter = step.buildQFilter(SrcScoreFacade.createScoreContext(view), new QFilter("id", "is not null", null));
        // On the score form, a basetype "2" index is kept only when its project has a package
        // opened for business. Project 5 has none and project 6 has one, and basetype "1" is kept
        // either way.
        assertFalse(filter.test(index(5, "2")));
        assertTrue(filter.test(index(6, "2")));
        assertTrue(filter.test(index(5, "1")));
        FormView review = FormHost.open("src_evaluateassist", 2L, new HashMap<>(), null);
        // On the review form src_evaluateassist, project 5's basetype "2" index passes even
        // without such a package.
        assertTrue(step.buildQFilter(SrcScoreFacade.createScoreContext(review), new QFilter("id", "is not null", null)).test(index(5, "2")));
        // no package opened anywhere: no project's cost index is shown
        Store.all("src_bidopenpackage").forEach(row -> Store.delete("src_bidopenpackage", row.getPkValue()));
        // With every opened package deleted, project 6's basetype "2" index is refused too, while
        // basetype "1" still passes.
        filter = step.buildQFilter(SrcScoreFacade.createScoreContext(view), new QFilter("id", "is not null", null));
        assertFalse(filter.test(index(6, "2")));
        assertTrue(filter.test(index(6, "1")));
    }
}
