package kd.scm.src.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.formplugin.comp.SrcBiddiscardEdit;
import kd.scm.src.formplugin.comp.SrcBidopenConfigEditSetBizScorer;
import kd.scm.src.formplugin.comp.SrcSupAnalysupplierEdit;
import kd.scm.src.formplugin.edit.SrcBidOpenTenderInfoEdit;

class BillFormJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/formplugin.json"));
    }

    static FormView open(String formId, Long pk, Map<String, Object> params, String parent, AbstractFormPlugin plugin) {
        FormView parentView = parent == null ? null
                : FormHost.open(parent.split(":")[0], parent.contains(":") ? Long.valueOf(parent.split(":")[1]) : null, null, null);
        return FormHost.open(formId, pk, params, parentView, plugin);
    }

    static List<String> after(FormView view, String... events) {
        int start = view.record().size();
        for (String event : events) {
            FormHost.fire(view, event);
        }
        return view.record().subList(start, view.record().size());
    }

    static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field) instanceof kd.bos.dataentity.entity.DynamicObject
                ? row.getLong(field + ".id") : row.get(field)).collect(Collectors.toList());
    }

    @Test
    void scoreCopyOffersOnlyTheUsersScoredOpenTasksAndClearsTheCopyOnChange() {
        FormView view = open("src_scorecopy", 1L, Map.of("project", "1"), null, new SrcScoreCopyPlugin());
        String f7 = after(view, "f7:scoretask").get(0);
        // 53 is not scored by the user, 54 is ended
        assertEquals(List.of("51", "52"), List.of(f7.replaceAll(".*\\[(.*)\\].*", "$1").split(", ")).stream().sorted().collect(Collectors.toList()));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        after(view, "set:ispackage=true");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void analysisSuppliersComeFromEnrolmentsElseInvitations() {
        FormView view = open("src_supanalysupplier", 1L, null, "src_supplieranaly:1", new SrcSupAnalysupplierEdit());
        after(view, "op:getsupplier");
        assertEquals(List.of(3L, 4L), column(view, "entryentity", "supplier"));
        view = open("src_supanalysupplier", 1L, null, "src_supplieranaly:2", new SrcSupAnalysupplierEdit());
        after(view, "op:getsupplier");
        assertEquals(List.of(5L), column(view, "entryentity", "supplier"));
        view = open("src_supanalysupplier", 1L, null, "src_supplieranaly:3", new SrcSupAnalysupplierEdit());
        assertEquals("tip: 请先填写寻源项目。", after(view, "op:getsupplier").get(0));
        assertEquals(List.of(5L), column(view, "entryentity", "supplier"));
    }

    @Test
    void discardListsTheHeldLinesWithTheCountOfTheirEffectiveQuotes() {
        FormView view = open("src_biddiscard", 1L, null, "src_project:1", new SrcBiddiscardEdit());
        assertEquals(List.of(2, 1, 0), column(view, "entryentity", "effectiveqty"));
        assertEquals("visible false: package", view.record().get(0));
        after(view, "item:bar_showsole");
        assertEquals(List.of(502L), column(view, "entryentity", "material"));
        after(view, "item:bar_noquote");
        assertEquals(List.of(503L), column(view, "entryentity", "material"));
        // a project without supplier lines leaves the grid as it is
        view = open("src_biddiscard", 2L, null, "src_project:2", new SrcBiddiscardEdit());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(List.of(), view.record());
    }

    @Test
    void bidOpenConfigUnlocksTheRatiosOnlyWhileAllAreZeroOnAnUnsubmittedParent() {
        assertEquals(List.of("enable false: ratio_oth", "enable true: ratio_biz, ratio_tec, ratio_oth, ratio_syn"),
                open("src_bidopen_config", 1L, null, "src_bidopen:1", new SrcBidopenConfigEditSetBizScorer()).record());
        assertEquals(List.of("enable false: ratio_oth"), open("src_bidopen_config", 2L, null, "src_bidopen:1", new SrcBidopenConfigEditSetBizScorer()).record());
        assertEquals(List.of("enable false: ratio_oth"), open("src_bidopen_config", 1L, null, "src_bidopen:2", new SrcBidopenConfigEditSetBizScorer()).record());
    }

    @Test
    void linkManPickerOffersTheOtherContactsAndReturnsTheSelectedOne() {
        FormView view = open("src_selectlinkman", null, Map.of("supplier", "3", "phone", List.of("13900000002")), null, new SrcSelectLinkManPlugin());
        assertEquals(List.of("张三", "王五"), column(view, "entryentity", "linkman"));
        assertEquals(List.of("message: 请选择一条数据。", "operation confirm: success"), after(view, "op:confirm"));
        assertEquals(List.of("select entryentity: [1]", "return to parent: {\"user\":[{\"linkman\":\"王五\",\"phone\":\"13900000003\",\"email\":\"ww@a.cn\"}]}",
                "closed", "operation confirm: success"), after(view, "select:entryentity:1", "op:confirm"));
    }

    @Test
    void tenderInfoRowsTakeTheFirstContactOfTheirBaseSupplier() {
        FormView view = open("src_tenderinfo", 1L, null, null, new SrcBidOpenTenderInfoEdit());
        assertEquals(List.of("13900000001", "13800000004", "010-1"), column(view, "entryentity", "phone"));
        assertEquals(List.of("张三", "赵六", "原联系人"), column(view, "entryentity", "linkman"));
    }
}
