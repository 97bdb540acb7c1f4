/*
 * Drives project list and form plugins through the FormHost test stub and checks the lines each
 * view records. The cases are opening the approval check, starting a bid change from the project
 * list, opening the change query, and the change query's rows and bill-number links. Each test
 * starts from a cleared store reseeded with the form seed data. The after helper returns only the
 * lines produced by the events it fires, so earlier output does not affect the assertions.
 */
package kd.scm.src.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.scm.src.common.change.ListOpenChangePage;
import kd.scm.src.common.change.SrcBidChangeQuery;

class FormJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/form.json"));
    }

    /**
     * Opens the src_project list with the given primary keys selected and the list change plugin
     * attached.
     */
    private static FormView list(Object... selected) {
        return FormHost.openList("src_project", selected, null, null, new ListOpenChangePage());
    }

    private static FormView changeQuery(Map<String, Object> params, String parentForm) {
        // The change query opens inside a parent form, because the entity whose add permission is
        // checked depends on that parent.
        return FormHost.open("src_changequery", null, params, FormHost.open(parentForm, null, null, null), new SrcBidChangeQuery());
    }

    private static List<String> after(FormView view, String... events) {
        // The record size taken before firing lets the returned sublist hold only the new lines.
        int start = view.record().size();
        for (String event : events) {
            FormHost.fire(view, event);
        }
        return view.record().subList(start, view.record().size());
    }

    private static List<String> billnos(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void checkapprovalOpensTheApprovalCheckOfTheBill() {
        FormView view = FormHost.open("src_project", 1L, null, null, new SrcCheckapprovalEdit());
        assertEquals(List.of("show srm_checkapprove Modal params={\"sourceBillId\":\"1\"}", "operation checkapproval: success"),
                after(view, "op:checkapproval"));
        // any other operation opens nothing
        assertEquals(List.of("operation refresh: success"), after(view, "op:refresh"));
    }

    @Test
    void bidChangeFromTheListOpensANewChangeOfTheSelectedProject() {
        assertEquals(List.of("show src_bidchange pk=null status=EDIT MainNewTabPage params={\"project\":1}", "operation bidchange: success"),
                after(list(1L), "op:bidchange"));
    }

    @Test
    void bidChangeNeedsOneProjectWithoutAnUnauditedChange() {
        assertEquals(List.of("message: 该寻源项目已有未处理的变更单,请先处理", "operation bidchange: cancelled"), after(list(2L), "op:bidchange"));
        // For two rows selected and for none, only the first recorded line, the tip, is compared.
        assertEquals("tip: 只能选择一条数据", after(list(1L, 2L), "op:bidchange").get(0));
        assertEquals("tip: 请选择一条数据", after(list(), "op:bidchange").get(0));
    }

    @Test
    void changeQueryOpensTheModalQueryOfTheSelectedProject() {
        assertEquals("show src_changequery Modal params={\"projectid\":1}", after(list(1L), "op:changequery").get(0));
    }

    @Test
    void changeQueryListsTheProjectsChangesByBillDate() {
        FormView view = changeQuery(Map.of("projectid", "1"), "src_project");
        // the batch-decision change and the supplier's change are left out
        assertEquals(List.of("BG-1", "BG-2", "BG-3"), billnos(view));
        // Row index 2 is the third row: seq counts from 1 while the row index counts from 0.
        DynamicObject third = view.getModel().getEntryRowEntity("entryentity", 2);
        assertEquals(3, third.getInt("seq"));
        assertEquals(101L, third.getLong("billid"));
        assertEquals("XM-001", view.getModel().getValue("bidnum"));
    }

    @Test
    void changeQueryKeepsToTheSupplierGiven() {
        // A supplier id narrows the list to that supplier's one change, and an entityname of
        // src_apply matches no change of project 1.
        assertEquals(List.of("BG-6"), billnos(changeQuery(Map.of("projectid", "1", "supplierid", "5"), "src_project")));
        assertEquals(List.of(), billnos(changeQuery(Map.of("projectid", "1", "entityname", "src_apply"), "src_project")));
    }

    @Test
    void billnoLinkOpensTheChangeReadOnlyWhenTheUserMayAddChangesInItsOrg() {
        FormView view = changeQuery(Map.of("projectid", "1"), "src_project");
        // The linked change opens in view status, and its project parameter carries the change's
        // own id, 102.
        assertEquals(List.of("show src_bidchange pk=102 status=VIEW MainNewTabPage params={\"entityname\":\"src_project\",\"project\":102}"),
                after(view, "link:billno:0"));
        // BG-2 belongs to an org without the permission
        assertEquals(List.of("tip: 无\"项目变更\"的新增权限，请联系管理员"), after(view, "link:billno:1"));
        // from a tender form the permission is asked of tnd_bidchange, which the user lacks
        assertTrue(after(changeQuery(Map.of("projectid", "1"), "tnd_project"), "link:billno:0").get(0).startsWith("tip: "));
    }
}
