/*
 * Checks the pre-checks run before a synthetic calculation. `ext` builds an extension-plugin
 * context from a stored project, runs the handlers registered under one check name, and returns
 * the context so a test can read its success flag and message. A failing check must report a fixed
 * message, which `assertFails` compares character for character. `set` alters the seed between
 * runs, so one project can be made to pass or fail the same check.
 */
package kd.scm.src.common.calc.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** Project 1 is ready for the synthetic calculation, project 2 fails every check. */
class SynthCalcVerifyJobsTest {

    /**
     * Runs before each test, so each one starts from /synthcalc.json and not from what an earlier
     * test saved.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/synthcalc.json"));
    }

    /** As the example's ext command: the project's context, the handlers registered under the name. */
    private static ExtPluginContext ext(String name, long projectId) {
        // The context is built from the project loaded from the store, so fields changed through
        // `set` are seen by the handlers.
        ExtPluginContext context = ExtPluginFactory.contextOf(BusinessDataServiceHelper.loadSingle(projectId, "src_project"), null, true);
        ExtPluginFactory.executeExtplugin(name, context, true);
        return context;
    }

    private static void assertFails(String message, ExtPluginContext context) {
        assertEquals(false, context.isSucced());
        // The message must match exactly, because each check has its own text and a test tells
        // them apart by it.
        assertEquals(message, context.getMessage());
    }

    private static void set(String entity, long id, String property, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        obj.set(property, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void bidOpenCheckNeedsEveryValidPackageOpened() {
        assertTrue(ext("SrcSynthCalcVerifyBidOpen", 1).isSucced());
        assertFails("还有未开标的项目或标段，不允许综合计算", ext("SrcSynthCalcVerifyBidOpen", 2));
    }

    @Test
    void decisionCheckRefusesAnAuditedDecision() {
        assertTrue(ext("SrcSynthCalcVerifyDecision", 1).isSucced());
        assertFails("定标单已经审核，不允许综合计算", ext("SrcSynthCalcVerifyDecision", 2));
    }

    @Test
    void purlistCheckNeedsAnOpenedRow() {
        assertTrue(ext("SrcSynthCalcVerifyPurlist", 1).isSucced());
        assertFails("采购清单分录未开标，不允许综合计算", ext("SrcSynthCalcVerifyPurlist", 2));
    }

    @Test
    void scoreTaskCheckNeedsATaskWhenASchemeIsSet() {
        assertTrue(ext("SrcSynthCalcVerifyScoreTask", 1).isSucced());
        assertFails("评标任务未下达，不允许综合计算", ext("SrcSynthCalcVerifyScoreTask", 2));
    }

    @Test
    void bidOpenByPackageOrBySupplierNeedsOneOpenedRecord() {
        // by package: one opened package is enough, none fails
        set("src_projectf7", 2, "isbypackage", true);
        // With by-package opening and no opened package, project 2 fails with a message other than
        // the one for an unopened package.
        assertFails("没有已开标的项目或标段，不允许综合计算", ext("SrcSynthCalcVerifyBidOpen", 2));
        set("src_bidopenpackage", 92, "isbizopen", true);
        // Opening package 92 is enough for the check to pass.
        assertTrue(ext("SrcSynthCalcVerifyBidOpen", 2).isSucced());
        // by supplier the package component is not checked and the template has no supplier opening
        set("src_projectf7", 2, "isbypackage", false);
        set("src_bidopenpackage", 92, "isbizopen", false);
        set("pds_flowconfig", 51, "isopenbysupplier", true);
        assertTrue(ext("SrcSynthCalcVerifyBidOpen", 2).isSucced());
    }

    @Test
    void scoreTaskCheckSkipsOtherProjectsAndNeedsTasksScored() {
        set("src_scoretask", 131, "bizstatus", "B");
        // Project 1 passes with the seeded tasks, but moving task 131 to status "B" makes it fail
        // as not yet scored.
        assertFails("评标任务未完成评分，不允许综合计算", ext("SrcSynthCalcVerifyScoreTask", 1));
        set("src_projectf7", 1, "ismanualscore", true);
        // With manual scoring flagged, the unscored task no longer fails the check.
        assertTrue(ext("SrcSynthCalcVerifyScoreTask", 1).isSucced());
        set("src_projectf7", 2, "scoretype", "2");
        // With score type "2", the check on project 2 sets no message at all, not even the failure
        // text it gave before.
        assertNull(ext("SrcSynthCalcVerifyScoreTask", 2).getMessage());
    }

    @Test
    void templatesWithoutAnOpeningComponentAreNotChecked() {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(41L, "pds_bidcomptpl");
        // Clearing the component entries of template 41 leaves it without an opening component.
        template.getDynamicObjectCollection("compentry").clear();
        SaveServiceHelper.save(new DynamicObject[] {template});
        // Project 2, which fails every check with the seeded template, passes all three once its
        // template has no components.
        assertTrue(ext("SrcSynthCalcVerifyBidOpen", 2).isSucced());
        assertTrue(ext("SrcSynthCalcVerifyPurlist", 2).isSucced());
        assertTrue(ext("SrcSynthCalcVerifyScoreTask", 2).isSucced());
    }
}
