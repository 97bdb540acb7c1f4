/*
 * Tests the supplier recommendation steps on seeded projects. A context is built from the loaded
 * project, and the registered ISrcRecommendSupplier steps then run in the order their simple names
 * are given. The results are read back from the supplier invite records: currentrank, isselect and
 * isvalid. Each test starts from the recommend seed.
 */
package kd.scm.src.common.recommend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** Project 1: suppliers 101-103 quoted and assessed, two to select; project 2 has nothing. */
class RecommendStepJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/recommend.json"));
    }

    /** As the example's step command: the project's context, then the registered steps named, in order. */
    private static ExtPluginContext steps(long projectId, String... simpleNames) {
        // The context is built from the project as loaded, so any scheme change must be saved
        // before this call to take effect.
        ExtPluginContext context = ExtPluginFactory.contextOf(BusinessDataServiceHelper.loadSingle(projectId, "src_project"), null, true);
        for (String name : simpleNames) {
            // Every registered step is scanned for each name, and only those whose simple name
            // matches run. Once the context has failed, the remaining steps are skipped, so a rank
            // step after a failed calc step changes nothing.
            for (ISrcRecommendSupplier step : Plugins.instances("ISrcRecommendSupplier", ISrcRecommendSupplier.class)) {
                if (step.getClass().getSimpleName().equals(name) && context.isSucced()) {
                    step.process(context);
                }
            }
        }
        return context;
    }

    private static DynamicObject invite(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "src_supplierinvite");
    }

    @Test
    void schemeRankTakesEachSuppliersBestRankAndSelectsTheFirstTwo() {
        // Project 1 ranks invite 61 first and selects the first two, 61 and 62. Invite 63 is
        // marked invalid, and invite 64, which was not assessed, is reset to rank 0 and not
        // selected.
        steps(1, "SrcRecommendSupplierCalcByScheme", "SrcRecommendSupplierRank");
        assertEquals(1, invite(61).getInt("currentrank"));
        assertEquals("1", invite(62).getString("isselect"));
        assertEquals("0", invite(63).getString("isvalid"));
        // not assessed: reset
        assertEquals(0, invite(64).getInt("currentrank"));
        assertEquals("0", invite(64).getString("isselect"));
        assertEquals("没有符合条件的评标结果，可能是供应商未报价", steps(2, "SrcRecommendSupplierCalcByScheme").getMessage());
    }

    @Test
    void amountRankSumsTheQuotedRowsAscendingOrDescending() {
        steps(1, "SrcRecommendSupplierCalcByAmount", "SrcRecommendSupplierRank");
        // With the default rank type the sums are ranked ascending, so invite 62 is first and
        // invite 61 second.
        assertEquals(1, invite(62).getInt("currentrank"));
        assertEquals(2, invite(61).getInt("currentrank"));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(9L, "src_scheme");
        // Rank type "2" on scheme 9 reverses the order, so invite 63 comes first.
        scheme.set("ranktype", "2");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        steps(1, "SrcRecommendSupplierCalcByAmount", "SrcRecommendSupplierRank");
        assertEquals(1, invite(63).getInt("currentrank"));
        // Project 2 has no quoted rows, so the calc step fails, the rank step is skipped and
        // invite 65 keeps rank 0.
        ExtPluginContext refused = steps(2, "SrcRecommendSupplierCalcByAmount", "SrcRecommendSupplierRank");
        assertFalse(refused.isSucced());
        assertEquals("没有符合条件的采购清单，可能是供应商未报价", refused.getMessage());
        assertEquals(0, invite(65).getInt("currentrank"));
        // Project 3 has no invited suppliers, so the rank step alone fails.
        assertEquals("没有符合条件的邀请供应商", steps(3, "SrcRecommendSupplierRank").getMessage());
    }
}
