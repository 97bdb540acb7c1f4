/*
 * Tests the sourcing form plugins through a stub form host. Each test opens a view with a plugin,
 * optionally under a parent view, and fires scripted events. It then compares the view's recorded
 * output, a grid column, model values or stored records with fixed expectations from the seed
 * data. The store is cleared and reloaded before every test, so one test's saves don't reach
 * another; one test reloads a different seed itself. The helpers open, after and column turn
 * parent strings, event scripts and grid contents into plain lists for the assertions.
 */
package kd.scm.src.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.ConvertHost;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.util.SrcBidSummaryUtils;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.src.formplugin.comp.SrcBidDocPackageQuickEdit;
import kd.scm.src.formplugin.comp.SrcBidassessBizsumEdit;
import kd.scm.src.formplugin.comp.SrcBiddiscardEdit;
import kd.scm.src.formplugin.comp.SrcBidopenConfigEditSetBizScorer;
import kd.scm.src.formplugin.comp.SrcBidopenSummaryEdit;
import kd.scm.src.formplugin.comp.SrcCompareConfigEdit;
import kd.scm.src.formplugin.comp.SrcConfigAgentEdit;
import kd.scm.src.formplugin.comp.SrcPurlistFillRatio;
import kd.scm.src.formplugin.comp.SrcPurlistFillRatioEdit;
import kd.scm.src.formplugin.comp.SrcSupAnalysupplierEdit;
import kd.scm.src.formplugin.edit.SrcBidOpenTenderInfoEdit;
import kd.scm.src.formplugin.edit.SrcAptitudeAuditEdit2;
import kd.scm.src.formplugin.edit.SrcBidAssesEdit;
import kd.scm.src.formplugin.edit.SrcBidAssessQuick;
import kd.scm.src.formplugin.edit.SrcBidNumberChangeEntryEdit;
import kd.scm.src.formplugin.edit.SrcBidOpenTenderEdit;
import kd.scm.src.formplugin.edit.SrcBidProjectEndEntryEdit;
import kd.scm.src.formplugin.edit.SrcBidPublishEdit;
import kd.scm.src.formplugin.edit.SrcBidopenEdit;
import kd.scm.src.formplugin.edit.SrcBizItemEdit;
import kd.scm.src.formplugin.edit.SrcBizSchemeEdit;
import kd.scm.src.formplugin.edit.SrcCompareEdit;
import kd.scm.src.formplugin.edit.SrcCompareNetEdit;
import kd.scm.src.formplugin.edit.SrcProjectWinruleEdit;
import kd.scm.src.formplugin.edit.SrcPurBidDocAssEdit;
import kd.scm.src.formplugin.edit.SrcPurlistBizItemEdit;
import kd.scm.src.formplugin.edit.SrcSupplierAnalyEdit;
import kd.scm.src.formplugin.edit.SrcBidopen_openEdit;
import kd.scm.src.formplugin.edit.SrcResDetailsEdit;

class BillFormJobsTest {

    @BeforeEach
    void seed() throws Exception {
        // Clearing comes first, so the seed is loaded into an empty store rather than merged with
        // the previous test's records.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/formplugin.json"));
    }

    /**
     * parent is written as formId or formId:pk, and the parent view is opened without a plugin or
     * params. For example, src_project:1 opens src_project with pk 1, while a bare id opens it
     * with a null pk. A null parent opens the form alone.
     */
    static FormView open(String formId, Long pk, Map<String, Object> params, String parent, AbstractFormPlugin plugin) {
        FormView parentView = parent == null ? null
                : FormHost.open(parent.split(":")[0], parent.contains(":") ? Long.valueOf(parent.split(":")[1]) : null, null, null);
        return FormHost.open(formId, pk, params, parentView, plugin);
    }

    /**
     * Returns only the record entries the given events produce. The record size is taken before
     * firing, and the tail from that point is returned, so entries written while the view opened
     * are excluded. With no events the result is empty.
     */
    static List<String> after(FormView view, String... events) {
        int start = view.record().size();
        for (String event : events) {
            FormHost.fire(view, event);
        }
        return view.record().subList(start, view.record().size());
    }

    /**
     * A base-data value is reduced to its id through the field.id path, so reference columns
     * compare as lists of Long. Plain values, including null, come back as stored.
     */
    static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field) instanceof kd.bos.dataentity.entity.DynamicObject
                ? row.getLong(field + ".id") : row.get(field)).collect(Collectors.toList());
    }

    /**
     * The F7 entry lists the offered task ids in brackets. The greedy leading .* makes the capture
     * the last bracketed list. That list is split on comma and space and sorted, so the plugin's
     * emit order doesn't matter. Setting ispackage must then empty both copied rows.
     */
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

    /**
     * The effective quote counts of the held lines are 2, 1 and 0. The show-sole filter keeps
     * material 502 and the no-quote filter keeps 503, the lines counted 1 and 0. Hiding the
     * package column is the first thing recorded on open.
     */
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
    void bidOpenConfigClearsTheBusinessIndexScorersWhenBusinessIsNotScoredByThem() {
        FormView view = open("src_bidopen_config", 2L, null, "src_bidopen:1", new SrcBidopenConfigEditSetBizScorer());
        after(view, "set:ratio_tec=50");
        assertEquals(2, ((List<?>) view.getModel().getValue("scorer", 1)).size());
        after(view, "set:isbizscore=false");
        // row 1 is a business index (base type 2), row 0 a technical one
        assertEquals(null, view.getModel().getValue("scorer", 1));
        assertEquals(1, ((List<?>) view.getModel().getValue("scorer", 0)).size());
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

    @Test
    void projectEndTakesTheChangesProjectAndSkipsToIt() {
        FormView view = open("src_projectend", 1L, null, "src_bidchange:1", new SrcBidProjectEndEntryEdit());
        assertEquals("1", view.getModel().getValue("project"));
        assertEquals(List.of("operation donothingskip: success", "show src_project pk=1 status=AUDIT MainNewTabPage params={}"),
                after(view, "op:donothingskip"));
        // without the change bill nothing follows
        assertEquals(List.of("operation donothingskip: success"), after(open("src_projectend", 1L, null, null, new SrcBidProjectEndEntryEdit()), "op:donothingskip"));
    }

    @Test
    void resultDetailsAreRebuiltFromTheBidOpenSuppliersOnlyWhileTheChangeIsSaved() {
        FormView view = open("src_resdetails", 1L, null, "src_bidchange:1", new SrcResDetailsEdit());
        assertEquals(List.of(3L, 4L, 5L), column(view, "entryentity", "supplier"));
        assertEquals(Arrays.asList(true, false, null), column(view, "entryentity", "istender"));
        view = open("src_resdetails", 1L, null, "src_bidchange:2", new SrcResDetailsEdit());
        assertEquals(List.of(5L), column(view, "entryentity", "supplier"));
    }

    @Test
    void bidOpenComponentFollowsItsParentAndRefusesSubmitOfAnUnopenedValidPackage() {
        FormView parent = FormHost.open("src_compare", 1L, null, null);
        FormView view = FormHost.open("src_bidopen_open", 1L, null, parent, new SrcBidopen_openEdit());
        assertEquals(List.of("operation submit: cancelled"), after(view, "op:submit"));
        assertEquals(List.of("message: 未开标不允许提交"), parent.record());
        // package 401 is no valid package of project 2
        assertEquals("operation submit: success", after(open("src_bidopen_open", 2L, null, "src_compare:1", new SrcBidopen_openEdit()), "op:submit").get(0));
        view = open("src_bidopen_open", 1L, null, "src_aptitudeaudit:1", new SrcBidopen_openEdit());
        assertEquals(true, view.getModel().getValue("isaptitude"));
        assertEquals(List.of("enable false: isbypackage_apt"), view.record());
        assertEquals(List.of("visible false: isbypackage"), open("src_bidopen_open", 1L, null, "src_decision:1", new SrcBidopen_openEdit()).record());
    }

    @Test
    void agentFollowsTheFlowsAgentTypeOnNewRowsAndOnSave() {
        // type 3 under the qualification review: the project's SYS019 member
        FormView view = open("src_configagent", 1L, null, "src_aptitudeaudit:1", new SrcConfigAgentEdit());
        assertEquals(1L, view.getModel().getValue("agentid"));
        // type 2: its SYS001 member
        view = open("src_configagent", 1L, null, "src_bidassess:1", new SrcConfigAgentEdit());
        assertEquals("2", view.getModel().getValue("agenttype"));
        after(view, "addrow:entryentity", "op:save");
        assertEquals(List.of(2L, 2L), column(view, "entryentity", "agent"));
        // no flow parameter: type 0 clears every agent
        view = open("src_configagent", 2L, null, "src_bidassess:2", new SrcConfigAgentEdit());
        after(view, "addrow:entryentity", "op:save");
        assertEquals(Arrays.asList(null, null, null), column(view, "entryentity", "agent"));
    }

    @Test
    void bidOpenBillOpensItsRelatedFormsAndNotifiesMembersNotYetAsked() {
        FormView view = open("src_bidopen", 1L, null, null, new SrcBidopenEdit());
        assertEquals(List.of("show src_bidassess pk=1 status=EDIT MainNewTabPage params={}",
                "show src_memberclarify filter=(project = 1) MainNewTabPage params={}"), after(view, "item:bar_assess", "item:todotask"));
        assertEquals("item notify: cancelled", after(view, "item:notify").get(1));
        // users 1 and 2 were asked before
        assertEquals(List.of("success: 已通知1人", "operation refresh: success", "tip: 没有需要通知的人员"),
                after(view, "confirm:notify:Yes", "confirm:notify:Yes"));
        assertEquals(List.of(), after(view, "confirm:notify:No"));
        // an unsaved bill opens nothing
        assertEquals(List.of("item bar_assess: cancelled"), after(open("src_bidopen", null, null, null, new SrcBidopenEdit()), "item:bar_assess"));
    }

    @Test
    void bizItemDemandIsAskedByTypeAndWrittenBackFromTheDialog() {
        FormView view = open("src_bizitem", 1L, null, null, new SrcBizItemEdit());
        assertEquals("combo fieldname: [id=id, number=number, name=name, brand=brand]", view.record().get(0));
        assertEquals(List.of("show pds_def_param Modal params={\"paramtype\":\"9\",\"value\":\"\",\"basedata\":null,\"combolist\":[\"甲=甲\",\"乙=乙\"],"
                + "\"title\":\"品牌要求\"} callback=bizItemCallBack"), after(view, "click:demand"));
        view = open("src_bizitem", 2L, null, null, new SrcBizItemEdit());
        after(view, "closed:bizItemCallBack:{\"returnData\":{\"type\":\"boolean\",\"defaultvalue\":\"false\"}}");
        assertEquals(List.of("false", "0"), List.of(view.getModel().getValue("demand"), view.getModel().getValue("demandvalue")));
        after(view, "closed:bizItemCallBack:{\"returnData\":{\"type\":\"text\",\"defaultvalue\":\"x\"}}");
        assertEquals(List.of("x", "x"), List.of(view.getModel().getValue("demand"), view.getModel().getValue("demandvalue")));
        // an item without a parameter type opens no dialog
        assertEquals(List.of(), after(open("src_bizitem", 3L, null, null, new SrcBizItemEdit()), "click:demand"));
    }

    @Test
    void bizSchemeAsksTheCurrentRowsItemAndSavesItsMatchFields() {
        FormView view = open("src_bizscheme", 1L, null, null, new SrcBizSchemeEdit());
        assertEquals("show pds_def_param Modal params={\"paramtype\":\"7\",\"value\":\"0\",\"basedata\":null,\"combolist\":null,\"title\":\"是否含税\"}"
                + " callback=bizItemCallBack", after(view, "click:demand").get(0));
        after(view, "closed:bizItemCallBack:{\"returnData\":{\"type\":\"boolean\",\"defaultvalue\":\"true\"}}", "op:save");
        assertEquals("1", view.getModel().getValue("demandvalue"));
        assertEquals("org,srctype", Store.find("src_bizscheme", 1L).getString("matchfield"));
    }

    @Test
    void supplierAnalysisDefaultsItsTemplateAndSchemeAndSavesBeforeCalculating() {
        FormView view = open("src_supplieranaly", 4L, null, null, new SrcSupplierAnalyEdit());
        assertEquals(1302L, view.getModel().getDataEntity().getLong("template.id"));
        assertEquals(1401L, view.getModel().getDataEntity().getLong("scheme.id"));
        assertEquals(true, view.getModel().isDataChanged());
        assertEquals(List.of("f7 scheme: filters [(id in [1401, 1402] and (schemetype = 3))]", "operation save: success"),
                after(view, "f7:scheme", "item:calculate"));
        // no scheme for this bill: calculating is refused
        assertEquals(List.of("message: 请先填写scheme", "item calculate: cancelled"),
                after(open("src_supplieranaly", 3L, null, null, new SrcSupplierAnalyEdit()), "item:calculate"));
    }

    @Test
    void bidDocRefusesASecondFileTypeInOnePackageAndRevertsIt() {
        FormView view = open("src_biddoc_src", 1L, null, null, new SrcPurBidDocAssEdit());
        assertEquals(List.of("message: 同一标段不能存在相同文件类型。"), after(view, "set:packfiletype=t1:1"));
        assertEquals(List.of("t1", "t2", "t1"), column(view, "entryentity", "packfiletype"));
        // once row 0 holds another type, t1 may be picked on row 1 (it used to be reverted silently)
        assertEquals(List.of(), after(view, "set:packfiletype=t3:1", "set:packfiletype=t4:0", "set:packfiletype=t1:1"));
        assertEquals(List.of("t4", "t1", "t1"), column(view, "entryentity", "packfiletype"));
        // managed without packages: one type once
        view = open("src_biddoc_src", 2L, null, null, new SrcPurBidDocAssEdit());
        assertEquals(List.of("message: 不能存在相同文件类型。"), after(view, "set:packfiletype=t1:1"));
        assertEquals(List.of("t1", "t2"), column(view, "entryentity", "packfiletype"));
    }

    @Test
    void quickAssessmentOffersThePackagesSuppliersAndLinesOfTheProject() {
        FormView view = open("src_bidassess_quick", 1L, null, "src_project:1", new SrcBidAssessQuick());
        assertEquals(List.of("f7 package: filters [], list filter (packagename in [一标段] and (project = 1))",
                "f7 supplier: filters [], list filter (id in [5, 3])",
                "f7 purlist: filters [], list filter (project = 1 and (entryid in [301, 304]) and (package = 401))"),
                after(view, "f7:package:0", "f7:supplier:0", "f7:purlist:0"));
        // a row without a package is offered no supplier
        assertEquals(List.of("f7 supplier: filters [], list filter (id in [])"), after(view, "f7:supplier:1"));
        // a project purchased by item has its one package
        assertEquals(List.of("f7 package: filters [], list filter (id = 403)"),
                after(open("src_bidassess_quick", 2L, null, "src_project:2", new SrcBidAssessQuick()), "f7:package:0"));
    }

    @Test
    void quickAssessmentClearsAScoreAboveItsRatioInTheProjectsSettings() {
        FormView view = open("src_bidassess_quick", 2L, null, "src_project:2", new SrcBidAssessQuick());
        // project 2's settings: technical 60, business 40
        assertEquals(List.of("tip: 得分不能大于评标设置中的占比(40)。"), after(view, "set:tecscore=50:0", "set:bizscore=45:0"));
        assertEquals("[50]", column(view, "entryentity", "tecscore").toString());
        assertEquals(null, view.getModel().getValue("bizscore", 0));
    }

    @Test
    void bidOpenSummaryCountsEachPackagesSuppliersAndShowsThemWhenAllowed() {
        FormView view = open("src_bidopen_summary", 1L, null, "src_compare:1", new SrcBidopenSummaryEdit());
        assertEquals(List.of(401L, 402L), column(view, "entryentity", "package"));
        assertEquals(List.of(2, 0), column(view, "entryentity", "isvalid"));
        assertEquals(List.of(1, 0), column(view, "entryentity", "istender"));
        // a summary type counts only the suppliers of that status
        SrcBidSummaryUtils.summaryAndDisplay(view.getModel(), "istender", "entryentity");
        assertEquals(List.of(1, 0), column(view, "entryentity", "isvalid"));
        SrcBidSummaryUtils.summaryAndDisplay(view.getModel(), "", "entryentity");
        assertEquals(List.of("show src_supplierselect Modal params={\"supplier\":[\"3\",\"4\"]} callback=supplierid"), after(view, "link:isvalid:0"));
        // nobody counted: nothing opens
        assertEquals(List.of(), after(view, "link:istender:1"));
        // the flow does not show bids before the opening
        assertEquals(List.of("tip: 请在开标之后再查看详情"),
                after(open("src_bidopen_summary", 1L, null, "src_compare:2", new SrcBidopenSummaryEdit()), "link:isvalid:0"));
    }

    @Test
    void pushToDemandCopiesTheApplicationsFilesAndEachLinesAttachments() {
        DynamicObject demand = ConvertHost.push(new SrcToDemandPushDownPlugin(), "src_apply", "src_demand", 1L).get(0);
        List<DynamicObject> rows = demand.getDynamicObjectCollection("entryentity");
        assertEquals("技术参数.pdf", rows.get(0).getDynamicObjectCollection("purlistentry_fj").get(0).getString("fbasedataid.name"));
        assertEquals(0, rows.get(1).getDynamicObjectCollection("purlistentry_fj").size());
        assertEquals(List.of("需求说明.docx"), Store.all("bos_attachment").stream().filter(file -> "src_demand".equals(file.getString("fbilltype")))
                .map(file -> file.getString("fattachmentname")).collect(Collectors.toList()));
        // an application without lines gives no files
        ConvertHost.push(new SrcToDemandPushDownPlugin(), "src_apply", "src_demand", 2L);
        assertEquals(2, Store.all("bos_attachment").size());
    }

    @Test
    void secondQualificationReviewDefaultsScoringBySupplierAndOpensItsHelpers() {
        FormView view = open("src_aptitudeaudit2", 1L, null, "src_project:1", new SrcAptitudeAuditEdit2());
        // the flow scores by hand: by supplier, locked
        assertEquals(List.of("enable false: suppliertype"), view.record());
        assertEquals(List.of("3", "A", "B"), List.of(view.getModel().getValue("suppliertype"), view.getModel().getValue("billstatus"),
                view.getModel().getValue("bizstatus")));
        assertEquals(List.of("show src_bidassess_biz filter=(billid = 1) MainNewTabPage params={}", "operation bidresult: success",
                "operation aptitudehelper: success", "show src_scoreassist MainNewTabPage params={\"basetype\":\"7\",\"project\":1} callback=aptitudehelper",
                "operation refresh: success", "operation exit: success", "send form action: src_project", "closed"),
                after(view, "op:bidresult", "op:aptitudehelper", "closed:aptitudehelper", "op:exit"));
        // a saved bill of another flow keeps its values
        view = open("src_aptitudeaudit2", 2L, null, null, new SrcAptitudeAuditEdit2());
        assertEquals(List.of(), view.record());
        assertEquals(List.of("1", "B", "C"), List.of(view.getModel().getValue("suppliertype"), view.getModel().getValue("billstatus"),
                view.getModel().getValue("bizstatus")));
    }

    @Test
    void purchaseListBizItemsFollowTheDefaultSchemeAndLockOnceOpened() {
        FormView view = open("src_purlistbizitem", 1L, null, "src_project:1", new SrcPurlistBizItemEdit());
        assertEquals(List.of("是否含税"), column(view, "itementity", "request"));
        assertEquals(List.of("visible false: itemanalyse"), view.record());
        // the project is opened: read only, analysis of the replies
        view = open("src_purlistbizitem", 2L, null, "src_project:2", new SrcPurlistBizItemEdit());
        assertEquals("enable false row -1: bizitem, request, demand", view.record().get(1));
        assertEquals("show src_bizitemf7 filter=(project = 2 and (reply != ) and (reply !=  ) and (reply is not null null)) MainNewTabPage"
                + " params={\"project\":2}", after(view, "op:itemanalyse").get(1));
    }

    @Test
    void scoreTaskQueryChecksItsDatesLimitsThePickersAndReturnsTheCriteria() {
        FormView view = open("src_scoretaskquery", null, null, "src_project:1", new SrcScoreTaskQuery());
        // the user scores in projects 1 and 2; still to score (status 0) only in project 1
        assertEquals(List.of("f7 project: filters [], list filter (id in [1])", "f7 org: filters [], list filter (id in [10, 0])"),
                after(view, "f7:project", "f7:org"));
        assertEquals(List.of("f7 project: filters [], list filter (id in [1, 2])"), after(view, "set:scorestatus=1", "f7:project"));
        assertEquals(List.of("tip: 评估日期从 不能晚于 评估日期至。", "operation confirm: cancelled"), after(view, "set:datefrom=2099-01-01", "op:confirm"));
        assertEquals(List.of("tip: 评估日期至 不能为空。", "operation confirm: cancelled"), after(view, "set:datefrom=", "set:dateto=", "op:confirm"));
        view = open("src_scoretaskquery", null, null, "src_project:1", new SrcScoreTaskQuery());
        assertEquals(List.of("return to parent: SrcScoreContext", "closed", "operation confirm: success"), after(view, "op:confirm"));
        assertEquals(view.getModel().getValue("dateto"), ((SrcScoreContext) view.returned()).getDateTo());
        // a stored query returns its project
        view = open("src_scoretaskquery", 9L, null, "src_project:1", new SrcScoreTaskQuery());
        after(view, "set:dateto=2026-12-31", "op:confirm");
        assertEquals(List.of(1L, "1"), List.of(((SrcScoreContext) view.returned()).getProjectId(), ((SrcScoreContext) view.returned()).getScoreStatus()));
        // a project given by id confirms at once
        view = open("src_scoretaskquery", null, Map.of("project", 2L), "src_project:1", new SrcScoreTaskQuery());
        assertEquals(2L, ((SrcScoreContext) view.returned()).getProjectId());
    }

    @Test
    void ratioChangeNeedsEveryCountedShareAndASumOf100PerItem() {
        assertEquals(List.of("operation submit: cancelled: 标的名称为打印机多个供应商中标份额之和必须为100%"),
                after(open("src_ratiochg", 1L, null, "src_bidchange:1", new SrcBidNumberChangeEntryEdit()), "op:submit"));
        assertEquals(List.of("operation submit: cancelled: 中标/备选/培养供应商份额不能为空"),
                after(open("src_ratiochg", 2L, null, "src_bidchange:1", new SrcBidNumberChangeEntryEdit()), "op:submit"));
        assertEquals("operation submit: success", after(open("src_ratiochg", 4L, null, "src_bidchange:1", new SrcBidNumberChangeEntryEdit()), "op:submit").get(0));
        // an empty change takes the project's handled purchase lines
        FormView view = open("src_ratiochg", 3L, null, "src_bidchange:1", new SrcBidNumberChangeEntryEdit());
        assertEquals(List.of(5L), column(view, "entryentity", "supplier"));
        assertEquals(List.of("visible false: packagename"), view.record());
    }

    @Test
    void quickPurchaseDocumentsFollowTheTenderingSuppliers() {
        FormView view = open("src_biddoc_quick", 2401L, null, "src_decision:1", new SrcBidDocPackageQuickEdit());
        // supplier 5 did not tender: its rows go; supplier 4 gets a row per needed document
        assertEquals(List.of(3L, 4L, 4L), column(view, "entryentity", "supplier"));
        assertEquals(Arrays.asList(null, "技术", "商务"), column(view, "entryentity", "fileclass"));
        // not a quick purchase: untouched
        view = open("src_biddoc_quick", 2401L, null, "src_decision:2", new SrcBidDocPackageQuickEdit());
        assertEquals(List.of(3L, 5L), column(view, "entryentity", "supplier"));
    }

    @Test
    void fillRatioOpensTheOpenUndecidedLinesAndWritesTheSharesBack() {
        FormView view = open("src_purlistfill", 1L, null, "src_decision:1", new SrcPurlistFillRatioEdit());
        List<String> shown = after(view, "op:fillratio");
        assertEquals(true, shown.get(0).startsWith("show src_orderratio Modal params={\"sourcetype\":null,\"isQuickPurchase\":true"));
        assertEquals(true, shown.get(0).contains("{\\\"1\\\":{") && shown.get(0).contains("\\\"3\\\":{") && !shown.get(0).contains("\\\"2\\\":{"));
        assertEquals("operation fillratio: cancelled", shown.get(1));
        after(view, "closed:fillratio:{\"1\":{\"orderratio\":40,\"cfmqty\":4,\"result\":\"1\"}}");
        assertEquals("[40, 40, 0]", column(view, "entryentity", "orderratio").toString());
        // a terminated project, or nothing left to fill: refused
        assertEquals(List.of("error: 该寻源项目已终止，不允许再 填写份额", "operation fillratio: cancelled"),
                after(open("src_purlistfill", 1L, null, "src_decision:3", new SrcPurlistFillRatioEdit()), "op:fillratio"));
        assertEquals(List.of("operation fillratio: cancelled"), after(open("src_purlistfill", 2L, null, "src_decision:1", new SrcPurlistFillRatioEdit()), "op:fillratio"));
    }

    @Test
    void orderRatioBatchTakesTheSystemResultsAndSaveRefusesSharesNotMakingAHundred() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/fillratio.json"));
        String rows = "{\"1\":{\"purlist\":301,\"supplier\":3,\"result\":\"1\",\"sysresult\":\"1\",\"orderratio\":60,\"qty\":10},"
                + "\"2\":{\"purlist\":301,\"supplier\":4,\"result\":\"1\",\"sysresult\":\"1\",\"orderratio\":40,\"qty\":10},"
                + "\"3\":{\"purlist\":303,\"supplier\":3,\"result\":\"3\",\"sysresult\":\"1\",\"orderratio\":0,\"qty\":4},"
                + "\"4\":{\"purlist\":303,\"supplier\":4,\"result\":\"1\",\"sysresult\":\"3\",\"orderratio\":50,\"qty\":4}}";
        FormView view = open("src_orderratio", 9L, Map.of("projectid", 1L, "purlistid", rows, "isQuickPurchase", true, "ismultipackage", false),
                null, new SrcPurlistFillRatio());
        after(view, "op:process");
        // a sole winner of its line gets 100, two winners keep their shares, the rest 0
        assertEquals("[60, 40, 100, 0]", column(view, "entryentity", "orderratio").toString());
        assertEquals("[6, 4, 4, 0]", column(view, "entryentity", "cfmqty").toString());
        assertEquals(List.of("1", "1", "1", "3"), column(view, "entryentity", "result"));
        assertEquals(List.of("error: 标的名称为打印机多个供应商中标份额之和必须为100%。", "operation save: cancelled"), after(view, "set:orderratio=30:1", "op:save"));
        // two winners of one material, each on its own purchase-list row, keep their shares
        rows = "{\"1\":{\"purlist\":301,\"supplier\":3,\"result\":\"1\",\"sysresult\":\"1\",\"orderratio\":60,\"qty\":10},"
                + "\"2\":{\"purlist\":302,\"supplier\":4,\"result\":\"1\",\"sysresult\":\"1\",\"orderratio\":40,\"qty\":10}}";
        view = open("src_orderratio", 9L, Map.of("projectid", 1L, "purlistid", rows, "isQuickPurchase", true, "ismultipackage", false),
                null, new SrcPurlistFillRatio());
        // The save result is the second entry, so one entry is recorded before it.
        assertEquals("operation save: success", after(view, "op:save").get(1));
        assertEquals("[60, 40]", column(view, "entryentity", "orderratio").toString());
    }

    @Test
    void bidOpeningSuppliersLoadInOrderWithNamesHiddenWhileSealed() {
        FormView view = open("src_bidopen_tender", 1L, null, "src_compare:1", new SrcBidOpenTenderEdit());
        // a bid source type locks the discard fields of the rows there were and of the loaded ones; project 1 hides suppliers before the opening
        assertEquals(List.of("enable false row 0: isdiscard, reason", "enable false row 1: isdiscard, reason", "enable false row 0: isdiscard, reason",
                "enable false row 1: isdiscard, reason", "enable false row 2: isdiscard, reason", "visible false: supplier"), view.record());
        assertEquals(List.of(603L, 602L, 601L), column(view, "entryentity", "srcentryid"));
        after(view, "set:supplier=3:1");
        assertEquals("13900000001", view.getModel().getValue("phone", 1));
        assertEquals(List.of("operation aptpush: success", "send form action: src_compare"), after(view, "op:aptpush"));
        // another project without bid rows: nothing locked, nothing loaded
        view = open("src_bidopen_tender", 2L, null, "src_compare:2", new SrcBidOpenTenderEdit());
        assertEquals(List.of(), view.record());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void bidOpeningSuppliersHideTheBatchButtonsOfWhatTheFlowDoesItself() {
        // project 3's flow publishes by itself; the bid opening's flow pushes the score tasks by itself
        FormView view = open("src_bidopen_tender", 3L, null, "src_bidopen:1", new SrcBidOpenTenderEdit());
        // Each hidden group is one record entry, with the publishing buttons first and then the
        // three push buttons.
        assertEquals(List.of("visible false: bidpublish, viepublish", "visible false: aptpush, aptpush2, bidpush"), view.record());
    }

    @Test
    void bidOpeningSuppliersWriteTheirRowsBackAfterSubmit() {
        FormView view = open("src_bidopen_tender", 1L, null, "src_compare:1", new SrcBidOpenTenderEdit());
        after(view, "set:supplier=3:0", "set:reason=资格不符:0", "addrow:entryentity", "addrow:entryentity", "set:supplier=4:4", "op:submit");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(603L, "src_bidopensupplier");
        assertEquals(List.of(3L, "13900000001", "张三", "资格不符"),
                Arrays.asList(row.getLong("supplier.id"), row.getString("phone"), row.getString("linkman"), row.getString("reason")));
        // of the added rows, the one without a supplier is not written, the one with supplier 4 becomes a row
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", "supplier,linkman", new QFilter("billid", "=", 1L).toArray());
        assertEquals(Arrays.asList(4L, "赵六"), Arrays.asList(rows[3].getLong("supplier.id"), rows[3].getString("linkman")));
        assertEquals(4, rows.length);
    }

    @Test
    void bidOpeningSuppliersPushScoreTasksForTheSelectedTenderers() {
        // rows by id desc: 703 (not tendered), 702, 701
        FormView view = open("src_bidopen_tender", 7L, null, "src_compare:7", new SrcBidOpenTenderEdit());
        assertEquals("message: 下达评分任务失败 | 没有需要下达的标段，详情如下：", after(view, "select:entryentity:0", "op:bidpush").get(1).split("\n")[0]);
        assertEquals("message: 下达评分任务成功", after(view, "select:entryentity:1,2", "op:bidpush").get(1));
        DynamicObject task = BusinessDataServiceHelper.loadSingle("src_scoretask", "id", new QFilter("project", "=", 7L).toArray());
        assertEquals(List.of(3L, 4L), task.getDynamicObjectCollection("supplierentry").stream().map(row -> row.getLong("supplier.id")).collect(Collectors.toList()));
    }

    @Test
    void businessSummaryListsTheResultsByRankAndPoolsManualBaseValuesOnSave() {
        FormView view = open("src_bidassess_bizsum", 1L, null, "src_bidassess:1", new SrcBidassessBizsumEdit());
        assertEquals(List.of(2902L, 2901L), column(view, "entryentity", "id"));
        assertEquals(List.of("visible false: supplier", "enable false: othscore"), view.record());
        after(view, "op:save");
        assertEquals("[3|401|301, 4|401|301]", new java.util.TreeSet<>(((Map<?, ?>) PdsObjectPools.getInstance("1_src_bidassess_bizsum_basevalue")).keySet()).toString());
        // a scheme without manual base values locks them; no results keep the rows
        view = open("src_bidassess_bizsum", 2L, null, "src_bidassess:2", new SrcBidassessBizsumEdit());
        assertEquals(List.of("enable false: othscore", "enable false row -1: basevalue"), view.record());
        assertEquals(List.of(5L), column(view, "entryentity", "supplier"));
    }

    @Test
    void compareConfigDefaultsItsRulesAndNeedsTheTopSuppliersOfRule2() {
        FormView view = open("src_compare_config", 1L, null, "src_compare:1", new SrcCompareConfigEdit());
        assertEquals(List.of("3", 1, 2801L), List.of(view.getModel().getValue("negotiaterule"), view.getModel().getValue("topsupplier"),
                view.getModel().getDataEntity().getLong("scheme.id")));
        assertEquals(List.of("f7 package: filters [], list filter (project.id = 1)", "mustinput topsupplier: true"),
                after(view, "f7:package", "set:negotiaterule=2"));
        assertEquals(List.of("tip: 前几名供应商不允许为空。", "operation submit: cancelled"), after(view, "set:topsupplier=0", "op:submit"));
        // opened without a parent view, the rule still sets whether the top suppliers are needed
        assertEquals(List.of("mustinput topsupplier: true"), after(open("src_compare_config", 1L, null, null, new SrcCompareConfigEdit()), "set:negotiaterule=2"));
        // a sell-off hides the ratios; the scheme opens for editing instead of the operation
        view = open("src_compare_config", 2L, null, "src_compare:2", new SrcCompareConfigEdit());
        assertEquals("visible false: ratio_tec, ratio_biz, ratio_oth, ratio_syn, ruleassess, solereason", view.record().get(0));
        assertEquals(List.of("show src_pattern pk=2802 status=EDIT MainNewTabPage params={\"project\":2}", "operation scheme: cancelled"), after(view, "op:scheme"));
        // a row's scheme name opens the row's own scheme
        assertEquals(List.of("show src_pattern pk=2801 status=EDIT MainNewTabPage params={\"project\":2}"), after(view, "link:schemename:0"));
    }

    @Test
    void winRuleByPackageAmountNeedsPurchaseQuantities() {
        FormView view = open("src_project_rule", 1L, null, "src_project:1", new SrcProjectWinruleEdit());
        // no parameter isratio_oth: the combined ratio is hidden
        assertEquals(List.of("visible false: ratio_oth"), view.record());
        assertEquals(List.of("f7 purlist: filters [], list filter (id not in [301])", "f7 winrule: filters [(id in [3002])]",
                "operation submit: cancelled: 中标原则/商务报价计算规则与数量不匹配，不允许提交，请填写采购清单数量。"),
                after(view, "f7:purlist", "f7:winrule", "op:submit"));
        // project 2 has quantities; an empty win rule takes the default one, the rule the default scheme
        view = open("src_project_rule", 2L, null, "src_project:2", new SrcProjectWinruleEdit());
        assertEquals(3002L, view.getModel().getDataEntity().getLong("winrule.id"));
        assertEquals("operation submit: success", after(view, "set:ruleassess=2", "op:submit").get(0));
        assertEquals(2801L, view.getModel().getDataEntity().getLong("scheme.id"));
    }

    @Test
    void bidAssessmentAsksBeforeAuditingZeroOfflineScoresAndListsThemAfterSave() {
        // the technical summary page its template opens has a score 0 on bill 1, none on bill 2
        assertEquals(List.of("operation audit: success"), after(open("src_bidassess", 2L, null, null, new SrcBidAssesEdit()), "op:audit"));
        FormView view = open("src_bidassess", 1L, null, null, new SrcBidAssesEdit());
        assertEquals(List.of("confirm YesNo callbackid: 评估得分(线下)有评分为0，确认提交", "operation audit: cancelled"), after(view, "op:audit"));
        // Yes: the audit runs once, without asking again
        assertEquals(List.of("operation audit: success"), after(view, "confirm:callbackid:Yes"));
        assertEquals("message: 这些标段的评估得分(线下)为0，请确认是否正常：\n一标段/GYS-A/技术\n", after(view, "op:save").get(1));
        assertEquals(List.of("show src_memberclarify filter=(project = 1) MainNewTabPage params={}"), after(view, "item:todotask"));
    }

    @Test
    void netCompareDefaultsItsBillAndEndsOnlyAnUnreimbursedProject() {
        FormView view = open("src_sell", 1L, null, null, new SrcCompareNetEdit());
        assertEquals(List.of("802751420603347968", 1303L), List.of(view.getModel().getValue("sourcetype"), view.getModel().getDataEntity().getLong("template.id")));
        after(view, "set:purdept=11");
        assertEquals(null, view.getModel().getValue("source"));
        assertEquals(List.of("confirm YesNo bar_projectover: 是否已报销", "item bar_projectover: cancelled", "tip: 已报销的项目不允许终止",
                "operation projectover: success"), after(view, "item:bar_projectover", "confirm:bar_projectover:Yes", "confirm:bar_projectover:No"));
        after(view, "op:calculate");
        assertEquals(false, Store.find("src_sell", 1L).getBoolean("isedited"));
    }

    @Test
    void compareBillNeedsOpenedPackagesAndOpenedNegotiationsAndOpensTheNegotiation() {
        FormView view = open("src_compare", 1L, null, null, new SrcCompareEdit());
        assertEquals(List.of("tip: 未开标,不允许操作。", "item bar_bidsum: cancelled", "show src_negotiatebill pk=3301 status=EDIT MainNewTabPage params={}",
                "tip: 该项目存在未议标开标的议价单,不允许提交", "item bar_audit: cancelled"), after(view, "item:bar_bidsum", "item:viewnegbill", "item:bar_audit"));
        // project 2: opened, no negotiation
        view = open("src_compare", 2L, null, null, new SrcCompareEdit());
        assertEquals(List.of("message: 请先添加议价单。", "item viewnegbill: cancelled"), after(view, "item:bar_bidsum", "item:viewnegbill", "item:bar_audit"));
    }

    @Test
    void bidPublishingRemindsOfInvitationsWhenTheFlowInvitesAndCreatesMissingPackages() {
        FormView view = open("src_bidpublish", 2L, null, null, new SrcBidPublishEdit());
        assertEquals(List.of("visible true: bar_noticesup", "visible true: createpackage"), view.record());
        assertEquals(List.of("show src_purlist pk=2 status=EDIT MainNewTabPage params={}", "show src_noticesup Modal params={\"billid\":2}",
                "operation audit: success", "message: 发标成功，请及时发送邀请函，否则供应商将无法投标。"), after(view, "item:barpurlist", "item:bar_noticesup", "op:audit"));
        after(view, "op:createpackage");
        assertEquals(List.of("三标段"), Store.all("src_packagef7").stream().filter(pkg -> pkg.getLong("project") == 2L && pkg.getLong("id") != 403L)
                .map(pkg -> pkg.getString("packagename")).collect(Collectors.toList()));
        // a flow without invitations: no button, no reminder
        view = open("src_bidpublish", 1L, null, null, new SrcBidPublishEdit());
        assertEquals(List.of("visible false: bar_noticesup", "visible false: createpackage"), view.record());
        assertEquals(List.of("operation audit: success"), after(view, "op:audit"));
    }
}
