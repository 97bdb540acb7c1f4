/*
 * Tests the score-task push steps on seeded projects. A task context is built on a bill's view,
 * and named ISrcScoreTaskPush steps run in order. The init step loads the packages and scoring
 * settings, and the supplier step collects tenderers or ends a package. The full push through the
 * bid-open facade creates tasks and marks the settings. Every test starts from the push seed.
 */
package kd.scm.src.common.score.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.score.SrcScoreTaskContext;

/** Project 1: package 5 with two tenderers, package 7 with a discarded one; project 2 has no scoring settings. */
class ScoreTaskPushJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/push.json"));
    }

    /** As the example's step command: the context on the bill's view, then the registered steps named, in order. */
    private static SrcScoreTaskContext steps(String entity, long billId, String operation, String... simpleNames) {
        // The context is built with the given operation and an empty list of tenderer rows.
        FormView view = FormHost.open(entity, billId, new HashMap<>(), null);
        SrcScoreTaskContext context = SrcScoreTaskFacade.createContext(view, view.getModel().getDataEntity(), operation, new ArrayList<>());
        for (String name : simpleNames) {
            // The candidates are the general step registrations plus any registered under the name
            // itself. The first one whose simple name matches runs, and if none matches, get()
            // throws NoSuchElementException. A failed step does not stop the steps after it.
            List<ISrcScoreTaskPush> steps = new ArrayList<>(Plugins.instances("ISrcScoreTaskPush", ISrcScoreTaskPush.class));
            steps.addAll(Plugins.instances(name, ISrcScoreTaskPush.class));
            steps.stream().filter(step -> step.getClass().getSimpleName().equals(name)).findFirst().get().process(context);
        }
        return context;
    }

    @Test
    void initLoadsTheSettingsOfTheOpenedPackages() {
        // Project 1 yields packages 5 and 7, two settings and score type "1".
        SrcScoreTaskContext context = steps("src_project", 1, null, "SrcScoreTaskInitContext");
        assertEquals(Set.of(5L, 7L), context.getSelectPackageIds());
        assertEquals(2, context.getConfigObjs().length);
        assertEquals("1", context.getScoreType());
        // An aptitude-audit bill with the pushaptitude operation marks the context as aptitude
        // audit and uses the aptitude settings key.
        context = steps("src_aptitudeaudit", 1, "pushaptitude", "SrcScoreTaskInitContext");
        assertTrue(context.isAptitudeAudit());
        assertEquals("src_aptitudeconfigf7", context.getConfigCompKeyF7());
        // Project 2 has no unpushed settings, so init fails with that message.
        context = steps("src_project", 2, null, "SrcScoreTaskInitContext");
        assertFalse(context.isSucced());
        assertEquals("评标设置中没有未下达的记录,不允许下达。", context.getMessage());
    }

    @Test
    void suppliersAreTheTenderersAndAPackageOfDiscardedOnesIsTerminated() {
        SrcScoreTaskContext context = steps("src_project", 1, null, "SrcScoreTaskInitContext");
        // The setting for package 5 finds its two tenderers.
        context.setConfigObj(context.getConfigObjs()[0]);
        context.setPackageId(5);
        Plugins.instances("SrcScoreTaskGetSupplier", ISrcScoreTaskPush.class).get(0).process(context);
        assertEquals(2, context.getTenderSuppliers().length);
        // Package 7 has only a discarded tenderer, so the package fails, its setting gets
        // entrystatus "E" and the message names the package by P7.
        context.setConfigObj(context.getConfigObjs()[1]);
        context.setPackageId(7);
        context.setPackageName("P7");
        Plugins.instances("SrcScoreTaskGetSupplier", ISrcScoreTaskPush.class).get(0).process(context);
        assertFalse(context.isPackageSucced());
        assertEquals("E", context.getConfigObjs()[1].getString("entrystatus"));
        assertEquals("标段(P7)没有回标供应商，或已下达，请用重新下达试试。", context.getMessage());
    }

    @Test
    void pushCreatesOneTaskPerPackageAndSettingOnce() {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(1L, "src_project");
        // The push runs with no view, operation "allopen" and no tenderer rows. It creates one
        // score task and two technical assessments, and it sets setting 301 to status "B".
        Map<String, Object> result = SrcBidOpenFacade.pushScoreTask(null, project, "allopen", new ArrayList<>());
        assertEquals(true, result.get("succed"));
        assertEquals(1, QueryServiceHelper.query("src_scoretask", "id", null).size());
        assertEquals(2, QueryServiceHelper.query("src_bidassess_tec", "id", null).size());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(301L, "src_bidopenconfig").getString("entrystatus"));
        // pushed already: nothing to push
        result = SrcBidOpenFacade.pushScoreTask(null, project, "allopen", new ArrayList<>());
        assertEquals(false, result.get("succed"));
        assertTrue(((String) result.get("message")).startsWith("没有需要下达的标段，详情如下："));
    }
}
