/*
 * Runs extension handlers registered in the common seed data through ExtPluginFactory, each inside
 * a FormHost view opened on a seeded bill. Each test then checks what the view records or what the
 * store holds. The run helpers open the view, build an ExtPluginContext from it, optionally
 * override its entity id and execute the named handler. The change helper and the cost-detail test
 * build the context themselves, because they must first set a property-change or hyperlink event
 * on it. The cases cover apply-bill links, business-query filters, a supplier-number upgrade,
 * supplier copying, field locking, question splitting, management types, purchase-list write-back,
 * scoring by supplier and cost-detail links.
 */
package kd.scm.src.common.bizquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** Extension handlers of common.json, run as the ext command runs them: in a view on the bill. */
@SuppressWarnings("unchecked")
class ExtHandlerJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/common.json"));
    }

    private static ExtPluginContext run(String name, String entity, long id, FormView parent, String contextEntity) {
        // This short form passes a new, empty, mutable parameter map.
        return run(name, entity, id, parent, contextEntity, new HashMap<>());
    }

    private static ExtPluginContext run(String name, String entity, long id, FormView parent, String contextEntity, Map<String, Object> params) {
        FormView view = FormHost.open(entity, id, params, parent);
        // The entity id is overridden only when a test targets another entity than the opened one,
        // as the business-query test does.
        ExtPluginContext context = ExtPluginFactory.createContext(view, null, true);
        if (contextEntity != null) {
            context.setEntityId(contextEntity);
        }
        ExtPluginFactory.executeExtplugin(name, context, true);
        return context;
    }

    private static List<String> seen(ExtPluginContext context) {
        // The stub view records each show, tip, message, combo, visibility and enable call in
        // order.
        return ((FormView) context.getView()).record();
    }

    @Test
    void applyBillsBehindThePurchaseListOpenAsOneBillOrAList() {
        // Project 1 leads to one apply bill and opens it, project 3 leads to bills 55 and 56 and
        // opens a filtered list, and project 2 leads to none and shows a tip.
        assertEquals(List.of("show src_apply pk=55 status=VIEW MainNewTabPage params={}"), seen(run("SrcBizQuerySrcApply", "src_project", 1, null, null)));
        assertEquals(List.of("show src_apply filter=(id in [55, 56]) MainNewTabPage params={}"), seen(run("SrcBizQuerySrcApply", "src_project", 3, null, null)));
        assertEquals(List.of("tip: 无符合条件的记录。"), seen(run("SrcBizQuerySrcApply", "src_project", 2, null, null)));
    }

    @Test
    void businessQueryFiltersFollowTheTargetEntity() {
        ExtPluginContext scoreTasks = run("SrcBusinessQueryInit", "src_aptitudeaudit", 9, null, "src_scoretask");
        // For score tasks of project 9 the filter keeps statuses D and E and base type 4, and no
        // component keys are set.
        assertEquals("(project = 9 and (bizstatus in [D, E]) and (basetype = 4))", scoreTasks.getQfilters().toString());
        assertEquals(0, scoreTasks.getCompKeys().size());
        // A project target filters on the project's source, which is 41 for project 4.
        assertEquals("(source = 41)", run("SrcBusinessQueryInit", "src_project", 4, null, "src_project").getQfilters().toString());
        // a project without a source: no filter at all
        assertNull(run("SrcBusinessQueryInit", "src_project", 2, null, "src_project").getQfilters());
        // The cost-detail analysis target is switched to its entry-level entity.
        assertEquals("src_costdetailentryanaly", run("SrcBusinessQueryInit", "src_project", 2, null, "src_costdetailanaly").getEntityId());
    }

    @Test
    void contractEntriesGetTheirSupplierFromTheSupplierNumber() {
        assertEquals(List.of("message: 供应商库(bd_supplier)成功，升级成功条数：2"), seen(run("SrcDataUpgradeBdSupplier", "src_project", 1, null, null)));
        // Entry 1201 gets supplier 701, found through its supplier number.
        assertEquals(701L, Store.find("src_contractentry", 1201L).getLong("bdsupplier"));
        // a blank number stays 0
        assertEquals(0L, Store.find("src_contractentry", 1202L).getLong("bdsupplier"));
        // A second run reports 0 upgraded rows; once the blank-number row is deleted, the handler
        // finds nothing to update and says so.
        assertEquals(List.of("message: 供应商库(bd_supplier)成功，升级成功条数：0"), seen(run("SrcDataUpgradeBdSupplier", "src_project", 1, null, null)));
        Store.delete("src_contractentry", 1202L);
        assertEquals(List.of("message: 没有查询到需要更新的数据。"), seen(run("SrcDataUpgradeBdSupplier", "src_project", 1, null, null)));
    }

    @Test
    void projectSuppliersComeFromTheApplyElseTheDemandsScene() {
        // Each run opens the invite form under a project form with the same id.
        ExtPluginContext fromApply = run("SrcProjectBotpSupplier", "src_supplierinvite", 5, FormHost.open("src_project", 5L, null, null), null);
        List<DynamicObject> rows = fromApply.getView().getModel().getEntryEntity("entrysupplier");
        assertEquals(List.of("S1", "S2"), rows.stream().map(r -> r.getString("supname")).collect(Collectors.toList()));
        // Copied rows are numbered in order, so the second row gets seq 2.
        assertEquals(2, rows.get(1).getInt("seq"));
        ExtPluginContext fromScene = run("SrcProjectBotpSupplier", "src_supplierinvite", 4, FormHost.open("src_project", 4L, null, null), null);
        rows = fromScene.getView().getModel().getEntryEntity("entrysupplier");
        // From the demand scene, suppliers 701 and 703 are copied together with the contact name
        // and the credit code.
        assertEquals(List.of(701L, 703L), rows.stream().map(r -> r.getLong("supplier.id")).collect(Collectors.toList()));
        assertEquals("Li", rows.get(0).getString("linkman"));
        assertEquals("91-703", rows.get(1).getString("societycreditcode"));
        // project 1 is not in saved status: nothing is copied
        ExtPluginContext refused = run("SrcProjectBotpSupplier", "src_supplierinvite", 1, FormHost.open("src_project", 1L, null, null), null);
        assertFalse(refused.isVerifyOk());
        assertEquals(0, refused.getView().getModel().getEntryRowCount("entrysupplier"));
    }

    @Test
    void pushedPurchaseListsLockTheMaterialFields() {
        // A pushed list shows bidmaterial, locks the material fields on every row (row -1) and
        // hides the import and row-copy buttons; a list that was not pushed hides bidmaterial,
        // unlocks the fields and leaves the buttons alone.
        assertEquals(List.of("visible true: bidmaterial", "enable false row -1: material, materialnane, qty, unit, category",
                "visible false: importbtn, copyentryrow"),
                seen(run("SrcDemandPushPurListFieldEnablePlugin", "src_supplierinvite", 4, FormHost.open("src_project", 4L, null, null), null)));
        assertEquals(List.of("visible false: bidmaterial", "enable true row -1: material, materialnane, qty, unit, category"),
                seen(run("SrcDemandPushPurListFieldEnablePlugin", "src_supplierinvite", 1, FormHost.open("src_project", 1L, null, null), null)));
    }

    @Test
    void anAuditedQuestionToThreeSuppliersBecomesThreeQuestions() {
        // Question 31 names three suppliers; afterwards the original keeps supplier 701 and two
        // clones take the others, all with bill number Q-31.
        run("SrcQuestionQuerySplitSuppliers", "src_question", 31, null, null);
        List<DynamicObject> questions = Store.all("src_question").stream().filter(q -> "Q-31".equals(q.getString("billno")))
                .collect(Collectors.toList());
        assertEquals(3, questions.size());
        // toMap throws on a repeated key, so this also checks that each clone got an id of its
        // own.
        Map<Long, Long> supplierByQuestion = questions.stream().collect(Collectors.toMap(q -> q.getLong("id"),
                q -> q.getDynamicObjectCollection("supplierscope").get(0).getLong("fbasedataid.id")));
        assertEquals(701L, supplierByQuestion.get(31L));
        assertTrue(questions.stream().allMatch(q -> q.getDynamicObjectCollection("supplierscope").size() == 1));
        // each clone has a copy of the original's file
        assertEquals(3, Store.all("bos_attachment").stream().filter(a -> "spec.pdf".equals(a.getString("fattachmentname"))).count());
        // a saved question is left as it is
        run("SrcQuestionQuerySplitSuppliers", "src_question", 32, null, null);
        assertEquals(2, Store.find("src_question", 32L).getDynamicObjectCollection("supplierscope").size());
    }

    @Test
    void managementTypesShrinkForTenderByPackageQuickPurchaseAndConfirmPrice() {
        assertEquals(List.of("combo managetype: [1=按项目, 2=按标段, 3=按标的]"), seen(run("SrProjectManagetypeHandler", "src_project", 10, null, null)));
        // quick purchase (flow parameter) and tendertype 2 drop "by item"
        assertEquals(List.of("combo managetype: [1=按项目, 2=按标段]"), seen(run("SrProjectManagetypeHandler", "src_project", 11, null, null)));
        assertEquals(List.of("combo managetype: [1=按项目, 2=按标段]"), seen(run("SrProjectManagetypeHandler", "src_project", 13, null, null)));
        // Project 12 keeps only the by-project type.
        assertEquals(List.of("combo managetype: [1=按项目]"), seen(run("SrProjectManagetypeHandler", "src_project", 12, null, null)));
    }

    @Test
    void editableListFieldsAreWrittenBackWithAllAmountFields() {
        // List 14 writes its editable fields qty and note back to purchase-list rows 1501 and
        // 1502.
        run("SrcPurlistWriteBackSrcEntryPlugin", "src_purlist", 14, null, null);
        DynamicObject row = Store.find("src_purlistf7", 1501L);
        // qty is editable, so price comes with the amount fields although it is not
        assertEquals(5, row.getInt("qty"));
        assertEquals(10, row.getInt("price"));
        assertEquals("urgent", row.getString("note"));
        assertEquals(2, Store.find("src_purlistf7", 1502L).getInt("qty"));
        // a list without a component configuration writes nothing
        int changes = Store.changes().size();
        run("SrcPurlistWriteBackSrcEntryPlugin", "src_purlist", 15, null, null);
        assertEquals(changes, Store.changes().size());
    }

    @Test
    void scoreBySupplierShowsTextFieldsAndFillsThemFromTheParentsRows() {
        // The LinkedHashMap keeps suppliers in insertion order, 701 then 702, which fixes the
        // order of the field names in the visibility line; Map.of does not guarantee an order.
        Map<String, Object> params = new HashMap<>(Map.of("supplier", new java.util.LinkedHashMap<>(Map.of("701", "S1"))));
        ((Map<String, Object>) params.get("supplier")).put("702", "S2");
        // The scoring view opens under assist bill 96, whose rows supply the values: 80 and 70 on
        // the first row, and 9 for supplier 701 on the second.
        ExtPluginContext context = run("SrcScoreInitSupFieldPlugin", "src_scorebysupplier", 97, FormHost.open("src_scoreassist", 96L, null, null), null, params);
        List<String> seen = seen(context);
        // The visibility line is the second recorded line, index 1.
        assertEquals("visible true: prefixtext_701, prefixtext_702", seen.get(1));
        List<DynamicObject> rows = context.getView().getModel().getEntryEntity("score_entry");
        assertEquals("80", rows.get(0).getString("prefixtext_701"));
        assertEquals("70", rows.get(0).getString("prefixtext_702"));
        assertEquals("9", rows.get(1).getString("prefixtext_701"));
        // supplier 702 has no parent row for index 2: both its cells are locked
        assertTrue(seen.contains("enable false row 1: prefixtext_702"));
    }

    @Test
    void aCostDetailLinkCreatesAndOpensTheRowsCostDetailBill() {
        // The purchase list opens under project 21, whose entity key reaches the cost-detail page
        // as pentitykey.
        FormView parent = FormHost.open("src_project", 21L, null, null);
        FormView view = FormHost.open("src_purlist", 20L, null, parent);
        ExtPluginContext context = ExtPluginFactory.createContext(view, null, true);
        context.setHyperLinkClickEvent(new HyperLinkClickEvent(view.getControl("entryentity"), "costdetail", 0));
        ExtPluginFactory.executeExtplugin("SrcPurListHyperlinkCostDetail", context, true);
        // Row 0 gets the new cost-detail bill 2001, saved in status A and opened for editing with
        // the row index and bill id.
        assertEquals(List.of("show src_costdetail pk=2001 status=EDIT MainNewTabPage params={\"pentitykey\":\"src_project\",\"index\":0,\"billid\":2001}"), view.record());
        assertEquals("A", Store.find("src_costdetail", 2001L).getString("billstatus"));
        // a row without a cost detail on an online project is refused
        FormView view2 = FormHost.open("src_purlist", 20L, null, parent);
        ExtPluginContext refused = ExtPluginFactory.createContext(view2, null, true);
        refused.setHyperLinkClickEvent(new HyperLinkClickEvent(view2.getControl("entryentity"), "costdetail", 1));
        ExtPluginFactory.executeExtplugin("SrcPurListHyperlinkCostDetail", refused, true);
        assertEquals(List.of("tip: 该标的未维护成本明细"), view2.record());
        // No bill 2002 is created for the refused row.
        assertNull(Store.find("src_costdetail", 2002L));
    }

    private static ExtPluginContext change(String field, Object value, int row) {
        // Map.of fixes no supplier order, which does not matter here because the assertions read
        // single fields.
        Map<String, Object> params = new HashMap<>(Map.of("supplier", Map.of("701", "S1", "702", "S2")));
        FormView view = FormHost.open("src_scorebysupplier", 97L, params, FormHost.open("src_scoreassist", 96L, null, null));
        ExtPluginContext context = ExtPluginFactory.createContext(view, null, true);
        // This extra plugin stores the first PropertyChangedArgs raised by setValue in the
        // context, because the handler reads the change from there; later events do not replace
        // it.
        view.plugins().add(new AbstractFormPlugin() {
            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                context.setPropertyChangeArgs(context.getPropertyChangeArgs() == null ? e : context.getPropertyChangeArgs());
            }
        });
        // Row -1 is used for the header field scoretype, and a row index is used for entry fields.
        view.getModel().setValue(field, value, row);
        ExtPluginFactory.executeExtplugin("SrcScoreBySupPropChangePlugin", context, true);
        return context;
    }

    @Test
    void aScoreThatIsNotANumberIsRevertedAndAScoreTypeChangeSwitchesTheFields() {
        ExtPluginContext wrong = change("prefixtext_702", "abc", 0);
        // A score that is not a number shows a tip and clears the cell to null, while a score of
        // 75 is kept.
        assertEquals(List.of("tip: 输入的值不合法，请录入数字"), seen(wrong));
        assertNull(wrong.getView().getModel().getValue("prefixtext_702", 0));
        assertEquals("75", change("prefixtext_702", "75", 0).getView().getModel().getValue("prefixtext_702", 0));
        // a new score type reruns the supplier set-up (ISrcScoreInitSupData): check boxes instead of texts
        List<String> seen = seen(change("scoretype", "1", -1));
        // The first two recorded lines show the check boxes and hide the text fields.
        assertTrue(seen.get(0).startsWith("visible true: prefixcheckbox_"));
        assertTrue(seen.get(1).startsWith("visible false: prefixtext_"));
    }

    @Test
    void scoringBySupplierOpensWithTheSelectedProjectsSuppliersInNameOrder() {
        // Assist bill 98 yields exactly one recorded line, the show of the scoring page with its
        // parameters.
        List<String> seen = seen(run("SrcScoreAssitBySupPlugin", "src_scoreassist", 98, null, null));
        assertEquals(1, seen.size());
        // project 1 only; S2 comes first in the rows but S1 sorts first; one item per index and package, auto scores left out
        assertTrue(seen.get(0).startsWith("show src_scorebysupplier MainNewTabPage params="));
        assertTrue(seen.get(0).contains("\"supplier\":{\"701\":\"S1\",\"702\":\"S2\"}"));
        assertTrue(seen.get(0).contains("\"detailid\":[71]"));
        // The isautoscore parameter maps index 2402 to supplier 701.
        assertTrue(seen.get(0).contains("\"isautoscore\":{\"2402\":[701]}"));
        // Assist bill 99 has nothing to score, so a message is shown instead of the page.
        assertEquals(List.of("message: 没有待评分数据，无需评分"), seen(run("SrcScoreAssitBySupPlugin", "src_scoreassist", 99, null, null)));
    }
}
