/*
 * The price-field pattern filter is loaded by its interface's simple name and given a context with
 * a pattern form, a project and a rule from common.json. getQFilter returns a map whose "qfilter"
 * entry holds the condition, or null when no filter applies. The tests compare the condition's
 * text for two projects and check the null cases.
 */
package kd.scm.src.common.patternfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** The price-field filter, loaded by its registered name, in a pattern form opened from the project (as the pattern command does). */
class PatternFilterJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Reseeding before each test gives every filter call the same projects and rules.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    private static Map<String, Object> filter(long projectId, long ruleId) {
        // Each call fetches the filter anew; the null argument is passed as the lookup's second
        // input.
        IPatternFilter filter = (IPatternFilter) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(IPatternFilter.class.getSimpleName(), null);
        PatternFilterContext context = new PatternFilterContext();
        // The pattern form is opened with a project form as its parent, and that parent is given
        // the same project id.
        context.setView(FormHost.open("src_pattern", null, null, FormHost.open("src_project", projectId, null, null)));
        context.setProjectObj(Store.find("src_project", projectId));
        // Store.find returns nothing for an unseeded rule id such as 99, and the context then
        // carries no rule.
        context.setRuleObj(Store.find("src_vie_rule", ruleId));
        return filter.getQFilter(context);
    }

    @Test
    void vieAndAuctionProjectsHideThePricesOfTheOtherTaxType() {
        // The expected text is built from a HashSet of the same names, so it follows HashSet
        // iteration order, not the listed order.
        assertEquals("(valuefield not in " + new HashSet<>(List.of("taxprice", "taxamount", "pkgtaxamount", "loctaxprice", "loctaxamount")) + ")",
                filter(16, 19).get("qfilter").toString());
        // Project 17 is expected to hide the plain price fields, the reverse of project 16's taxed
        // ones.
        assertEquals("(valuefield not in " + new HashSet<>(List.of("price", "amount", "pkgamount", "locprice", "locamount")) + ")",
                filter(17, 19).get("qfilter").toString());
        // a tender project, or no rule: no filter
        assertNull(filter(18, 19));
        // Project 16, which does get a filter with rule 19, gets none when the rule is unknown.
        assertNull(filter(16, 99));
    }
}
