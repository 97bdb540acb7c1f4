/*
 * Runs the operation validators of more sourcing bills against validator-b.json and compares the
 * errors each operation returns, in order, with the expected list; an empty list means every given
 * bill passed. opFromForm opens the bill's form under a parent form with FormHost and hands that
 * view to the operation, for checks that read settings from the parent, such as a project's win
 * rule or template pages. Several tests change and save a seeded record, then repeat the operation
 * to show which setting turns a check on or off. Calls with several ids check that a group of
 * bills passes together.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** Validators registered under "<entity>.<operation>", run by the operation host on example/data/validator-b.json. */
class ValidatorJobsBTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        try (InputStream in = Files.newInputStream(Path.of("../example/data/validator-b.json"))) {
            SeedLoader.load(in);
        }
    }

    /** The errors of the operation on the bills; none when it passes. */
    static List<String> op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create()).getErrors();
    }

    /** As op --parent: the bill's form, opened under the parent form, asks for the operation. */
    static List<String> opFromForm(String entity, String opKey, long id, FormView parent) {
        // The form is opened with an empty parameter map under the parent, and the same view goes
        // to executeOperate so validators can reach the parent form.
        FormView view = FormHost.open(entity, id, new HashMap<>(), parent);
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, OperateOption.create(), view).getErrors();
    }

    @Test
    void gradeRowsSpanARangeAndJoinTheRowAbove() {
        assertEquals(List.of(), op("src_evaluategrade", "save", 1L));
        // Bill 2's range fault and its join faults come as two errors, the join faults for rows 2
        // and 3 joined in one message.
        assertEquals(List.of("行3：考评得分从 应小于 考评得分至\n",
                "行2：本行的“考评得分至” 应等于 上一行的“考评得分从”\n行3：本行的“考评得分至” 应等于 上一行的“考评得分从”\n"),
                op("src_evaluategrade", "save", 2L));
    }

    @Test
    void invitedSuppliersNeedANoteWhenNotInvitedAndOneSupplierPerPackage() {
        assertEquals(List.of(), op("src_invitesupplier", "submit", 1L));
        // Rows 2 and 4 missing a note share one error, listed before the one-supplier error for
        // package P1.
        assertEquals(List.of("  选择供应商分录：2、4行未邀请供应商的备注未填写", "标段(P1)供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"),
                op("src_invitesupplier", "submit", 2L));
        assertEquals(List.of("本项目供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"), op("src_invitesupplier", "submit", 3L));
        assertEquals(List.of(), op("src_itemsupplier", "submit", 1L));
        assertEquals(List.of("标的(钢板)供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"), op("src_itemsupplier", "submit", 2L));
    }

    @Test
    void inviteSubmitNeedsAnInvitedSupplierOnEveryPackage() {
        // Bill 4's message names the uninvited package P2; bill 5 gets the shorter message.
        assertEquals(List.of("标段：P2,未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。"),
                op("src_invitesupplier", "submit", 4L));
        assertEquals(List.of("未邀请供应商"), op("src_invitesupplier", "submit", 5L));
    }

    @Test
    void itemSuppliersCoverTheItemsNotEndedAndDropRowsWithoutAnItem() {
        // Bill 3's item rows disagree with the purchase list and are refused; bill 4 passes, and
        // its saved entry ends with 2 rows.
        assertEquals(List.of("标的供应商标的与采购清单不一致，请先保存。"), op("src_itemsupplier", "submit", 3L));
        assertEquals(List.of(), op("src_itemsupplier", "submit", 4L));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(4L, "src_itemsupplier").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void materialsAreEnabledAndAudited() {
        assertEquals(List.of(), op("src_preproject", "submit", 1L));
        // Both disabled or unaudited materials, on rows 2 and 3, are joined in one error.
        assertEquals(List.of("第2行, 螺母已被禁用或未审核，不允许提交。\n第3行, 垫片已被禁用或未审核，不允许提交。"), op("src_preproject", "submit", 2L));
        assertEquals(List.of("标的分录为空，不允许提交。"), op("src_preproject", "submit", 3L));
    }

    @Test
    void feesNeedAnInvitedSupplierAFeeItemAndItsAmounts() {
        // Projects 11 and 15 pass together; each failing project lacks one fee element.
        assertEquals(List.of(), op("src_project", "submit", 11L, 15L));
        assertEquals(List.of("当前收费项为标书费，但未录入标书费"), op("src_project", "submit", 12L));
        assertEquals(List.of("P1的收费项为投标保证金，但未录入投标保证金;\n"), op("src_project", "submit", 13L));
        assertEquals(List.of("当前项目需要收费，但未邀请供应商"), op("src_project", "submit", 14L));
    }

    @Test
    void compareSubmitNeedsAWinnerOnEveryBillAndTheRatesOfForeignQuotes() {
        assertEquals(List.of(), op("src_compare", "submit", 1L));
        // Both missing rates, for two quote currencies against the local one, are listed in one
        // message.
        assertEquals(List.of("供应商的报价币别与本币的汇率未维护，请先维护汇率表，然后再进行综合计算或提交。明细如下：\n"
                + "报价币别{美元}与本币{人民币}的汇率。\n报价币别{欧元}与本币{人民币}的汇率。"), op("src_compare", "submit", 2L));
        // Bills 3 and 4 each add their own error, so the same message appears twice.
        assertEquals(List.of("至少有一个中标供应商", "至少有一个中标供应商"), op("src_compare", "submit", 3L, 4L));
    }

    @Test
    void purchaseListChecksCostDetailsCeilingPricesPackageNamesAndRates() {
        assertEquals(List.of(), op("src_purlist", "submit", 1L));
        // Bill 2 fails four checks, reported as separate errors in order.
        assertEquals(List.of("标的3：成本明细未处理\n", "第1行,含税起标价必须大于或等于未税起标价。\n", "第2行标段不能为空\n", "请维护汇率: 欧元-人民币;"),
                op("src_purlist", "submit", 2L));
        // Once one package is named ByItem, every package name must be ByItem.
        assertEquals(List.of("如果存在名称为ByItem的标段，则所有的标段名称必须为：ByItem"), op("src_purlist", "submit", 3L));
        assertEquals(List.of("第2行标段不能为空\n"), op("src_purlist", "submit", 4L));
    }

    @Test
    void expertRegistrationNeedsANewPhoneAndIdNumber() {
        assertEquals(List.of(), op("src_expert", "submit", 1L));
        // Bill 2 repeats a phone number and bill 3 an ID number already on record.
        assertEquals(List.of("该手机号已存在于系统。"), op("src_expert", "submit", 2L));
        assertEquals(List.of("该身份证号已存在于系统。"), op("src_expert", "submit", 3L));
    }

    @Test
    void templateComponentsAreNotRepeatedOnAnyBillOfTheBatch() {
        assertEquals(List.of(), op("pds_bidcomptpl", "save", 1L));
        assertEquals(List.of("第3行,第4行 分录重复，请修改。"), op("pds_bidcomptpl", "save", 2L));
        // Bills 3 and 4 saved together report one repeated row, so rows are compared across the
        // whole batch, not per bill.
        assertEquals(List.of("第2行 分录重复，请修改。"), op("pds_bidcomptpl", "save", 3L, 4L));
        // a row of a component without business object still counts
        assertEquals(List.of("第3行 分录重复，请修改。"), op("pds_bidcomptpl", "save", 9L));
    }

    @Test
    void vieRuleTimesAndSupplierNumbers() {
        assertEquals(List.of(), op("src_vie_rule", "submit", 1L, 4L));
        // The extension minutes must not exceed the bidding duration.
        assertEquals(List.of("最后几分钟价格变化补计时(分钟)应小于等于“竞价时长(分钟)"), op("src_vie_rule", "submit", 2L));
        assertEquals(List.of("预计竞价开始时间不能为空。"), op("src_vie_rule", "submit", 3L));
        // an audited purchase list priced by a falling ratio needs its ceiling prices; the first component short of them is named
        assertEquals(List.of(), op("src_vie_rule", "submit", 9L));
        // The message names the purchase list component and its second row.
        assertEquals(List.of("采购清单\n第2行, 按起标价比例降价 时，含税起标价 不允许为空。\n"), op("src_vie_rule", "submit", 8L));
        assertEquals(List.of("竞价模式不能为空，请先到竞价规则中设置竞价模式。"), op("src_vie_rule", "submit", 10L));
        assertEquals(List.of(), op("src_vie_again", "submit", 1L));
        // The winner count must not exceed the minimum number of suppliers taking part.
        assertEquals(List.of("中标供应商数量应小于等于竞价最低参与供应商数量"), op("src_vie_again", "submit", 2L));
    }

    @Test
    void tieredQuantitiesSpanARangeAndFollowOnWithoutOverlap() {
        assertEquals(List.of(), op("src_purlist", "submit", 1L, 5L));
        // an open last tier is closed at 999999999
        assertEquals(999999999, BusinessDataServiceHelper.loadSingle(5L, "src_purlist").getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(2).getBigDecimal("tieredqtyto").intValue());
        // Bill 6 gives three errors in order: a range out of order, an overlap, then gaps, the
        // last joining the gaps of items 1 and 2.
        assertEquals(List.of("标的2-阶梯1：阶梯数量从 应小于 阶梯数量至\n", "标的1-阶梯2： 上一行的“阶梯数量至” 应小于或等于 本行的“阶梯数量从”\n",
                "标的1-阶梯2：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”\n标的2-阶梯2：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”\n"),
                op("src_purlist", "submit", 6L));
        // by item: 0-10 and 10-20 of one material follow on, 0-10 and 12-20 of another leave a gap (scored by amount: read under the form)
        assertEquals(List.of("标的4：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”\n"),
                opFromForm("src_purlist", "submit", 7L, FormHost.open("src_project", 4L, new HashMap<>(), null)));
    }

    @Test
    void vieRegionBoundsArePositiveAndRising() {
        assertEquals(List.of(), op("src_vie_again_region", "submit", 1L));
        // Bill 2's errors come row 2 first, then row 1, each ending with a semicolon.
        assertEquals(List.of("第2行, 含税单价降幅从 必须大于0。;", "第1行, 含税单价降幅从 必须小于 含税单价降幅至。;"), op("src_vie_again_region", "submit", 2L));
        assertEquals(List.of("第1行, 未税单价降幅比例(%)从 必须小于 未税单价降幅比例(%)至。;"), op("src_vie_again_region", "submit", 3L));
    }

    @Test
    void schemeKeepsMoreExpertsThanTheScoresItDrops() {
        assertEquals(List.of(), op("src_bidscheme", "submit", 1L, 3L));
        // A minimum of 2 scorers equal to the 2 dropped scores fails, as the minimum must be
        // greater.
        assertEquals(List.of("评委最低人数要求(2)应大于去掉最高分和去掉最低分的人数(2)"), op("src_bidscheme", "submit", 2L));
    }

    @Test
    void membersIncludeAProjectLeaderUnlessMemberControlIsOff() {
        assertEquals(List.of(), op("src_project_man", "submit", 1L));
        assertEquals(List.of("启用项目成员权限控制时，项目成员须包含项目负责人角色。"), op("src_project_man", "submit", 2L));
        // a member without a role beside the leader
        assertEquals(List.of(), op("src_project_man", "submit", 4L));
        // Turning isbidderauth off in app parameter 1 lets member bill 2 pass without a leader.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(1L, "bos_appparam");
        param.set("isbidderauth", false);
        SaveServiceHelper.save(new DynamicObject[] {param});
        assertEquals(List.of(), op("src_project_man", "submit", 2L));
    }

    @Test
    void expertEvaluationUnpushIsRefusedOnceAnExpertScoredByHand() {
        assertEquals(List.of(), op("src_evaluateconfig", "unpush", 1L, 3L));
        // Config 2 is refused because a scorer has already scored.
        assertEquals(List.of("这些评委 ( 张三 ) 已评分，不允许撤销。"), op("src_evaluateconfig", "unpush", 2L));
    }

    @Test
    void negotiationNeedsQuoteCurrenciesAndEnoughAuditedQuotesToOpen() {
        assertEquals(List.of(), op("src_negotiatebill", "submit", 1L));
        assertEquals(List.of("报价币别不能为空：1 钢板"), op("src_negotiatebill", "submit", 2L));
        // more than half of 3 quotes audited, then all 3 asked for
        assertEquals(List.of(), op("src_negotiatebill", "bidopen", 1L));
        // Negotiation 2 has 2 quotes against the 3 required to open.
        assertEquals(List.of("当前已报价供应商数为(2), 不符合最低要求(3)"), op("src_negotiatebill", "bidopen", 2L));
    }

    @Test
    void sharesTotalAHundredFallByRankAndCoverEveryPackageOrItem() {
        assertEquals(List.of(), op("src_project_rule", "submit", 1L));
        // Rule 3's faults on rows 1 and 2 are joined in one error.
        assertEquals(List.of("第 1 行的份额之和不是100\n第 2 行的 第1名的份额 不能小于 第 2名的份额\n"), op("src_project_rule", "submit", 3L));
        assertEquals(List.of("第1行与第2行数据重复。"), op("src_project_rule", "submit", 4L));
        assertEquals(List.of("份额分配比率的分录不能为空，请先设置。"), op("src_project_rule", "submit", 5L));
        // Rule 2 has no share ratio for package P4.
        assertEquals(List.of("标段：P4 未设置份额分配比率。\n"), op("src_project_rule", "submit", 2L));
        assertEquals(List.of(), op("src_ratiotypechg", "submit", 1L));
        assertEquals(List.of("标的：螺栓 未设置份额分配比率。\n"), op("src_ratiotypechg", "submit", 2L));
    }

    @Test
    void negotiationUnauditIsRefusedAfterQuotesOpeningOrAStartedRound() {
        // Bills 3 and 6 pass together; the others fail because quotes exist, the bill is opened,
        // or bidding has started.
        assertEquals(List.of(), op("src_negotiatebill", "unaudit", 3L, 6L));
        assertEquals(List.of("此议价单供应商已报价，不允许反审核。"), op("src_negotiatebill", "unaudit", 1L));
        assertEquals(List.of("此议价单已开标，不允许反审核。"), op("src_negotiatebill", "unaudit", 4L));
        assertEquals(List.of("竞价已启动，不允许反审核。"), op("src_negotiatebill", "unaudit", 5L));
    }

    @Test
    void baseInfoAgreesWithTheProjectAndItsFlow() {
        assertEquals(List.of(), op("src_project_base", "submit", 21L));
        // Project 22's flow has neither opening node, so a technical-first opening mode is
        // refused.
        assertEquals(List.of("当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术后开商务”。"), op("src_project_base", "submit", 22L));
        assertEquals(List.of("寻源项目表头的管理方式与基本信息组件不一致，请重新选择。"), op("src_project_base", "submit", 23L));
        assertEquals(List.of("本流程需要进行议价管控，请选择议价管控方案。"), op("src_project_base", "submit", 24L));
    }

    @Test
    void decidedWinnersMatchTheWinRuleByItemPackageOrProject() {
        assertEquals(List.of(), op("src_decision", "submit", 31L));
        assertEquals(List.of("P5--垫片: 定标的中标供应商数量(1), 不符合中标原则的中标供应商数量(2)\n"), op("src_decision", "submit", 32L));
        // the operator comes from the validator configuration
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pds_validatorconfig");
        config.set("number", "SYS210");
        config.set("winSupplierQty", "<=");
        SaveServiceHelper.save(new DynamicObject[] {config});
        // With the operator <= from config SYS210, 1 winner against the rule's 2 is accepted, so
        // the same decision now passes.
        assertEquals(List.of(), op("src_decision", "submit", 32L));
    }

    @Test
    void validTendersReachTheWinnerAndInvitedCountsPerSelectedPackage() {
        // an invalidated supplier is not counted; the package not selected for opening is not checked
        assertEquals(List.of(), op("src_bidopen", "allopen", 41L, 43L));
        // With one valid tender, both the winner count 2 and the invited count 3 checks fail, each
        // as its own error.
        assertEquals(List.of("有效投标供应商数量(1)少于中标原则的中标供应商数量(2)， 不允许操作",
                "有效投标供应商数量(1)少于中标原则的最低邀请供应商数量(3)， 不允许操作"), op("src_bidopen", "allopen", 42L));
        // Packages P8 and P9 fall short together in one message.
        assertEquals(List.of("P8,P9标段有效投标供应商数量少于中标原则的中标供应商数量， 不允许操作"), op("src_bidopen", "allopen", 44L));
        // With no tender at all, both checks report that nobody has bid.
        assertEquals(List.of("中标供应商数量校验：暂无供应商投标，不允许操作。", "最低邀请供应商数量校验：暂无供应商投标，不允许操作。"),
                op("src_bidopen", "allopen", 45L));
    }

    @Test
    void membersHoldTheRolesEachOpenSchemeCounts() {
        assertEquals(List.of(), op("src_project_man", "submit", 1L));
        // Both shortfalls, encryption members 1 of 2 and opening members 2 of 3, are in one error.
        assertEquals(List.of("开商务标参与加密项目成员人数(1), 不符合最低人数要求(2)\n开商务标参与开标项目成员人数(2), 不符合最低人数要求(3)"),
                op("src_project_man", "submit", 3L));
    }

    @Test
    void onlyAMemberInAnOpenRoleOfTheSchemeOpensTheBids() {
        assertEquals(List.of(), op("src_bidopen", "tecopen", 41L, 43L));
        // The current user holds no opening role in bill 42's scheme.
        assertEquals(List.of("当前用户不是开标方案中开标角色的项目成员，不允许开标。"), op("src_bidopen", "tecopen", 42L));
    }

    @Test
    void scoreTaskPushNeedsSchemesAndAValidBidOpenConfig() {
        assertEquals(List.of(), op("src_bidopen", "push", 51L));
        assertEquals(List.of("评标方案不能为空。"), op("src_bidopen", "push", 52L));
        // Bill 52 has no assessment scheme and bill 53 no bid-opening config.
        assertEquals(List.of("评标设置不能为空。"), op("src_bidopen", "push", 53L));
        // the config's own submit validators run and their messages come back
        assertEquals(List.of("第1行的评委人数(2), 不符合要求(3)"), op("src_bidopen", "push", 54L));
    }

    @Test
    void feeBillUnauditIsRefusedOnceItsSupplierQuotedOrTendered() {
        assertEquals(List.of(), op("src_paymanage", "unaudit", 1L));
        assertEquals(List.of("已存在供应商报价，不允许反审核收费单。"), op("src_paymanage", "unaudit", 2L));
        // a saved quote does not count, an audited tender does
        assertEquals(List.of("已存在供应商投标，不允许反审核收费单。"), op("src_paymanage", "unaudit", 3L));
    }

    @Test
    void scorerTaskSubmitNeedsTheScoreTaskPushedAndEveryScorerDone() {
        assertEquals(List.of(), op("src_scorertask", "submit", 61L, 64L));
        // Bill 62's task was not pushed, and bill 63 has a scorer still scoring.
        assertEquals(List.of("评标任务未下达，请先下达并评标后再提交。"), op("src_scorertask", "submit", 62L));
        assertEquals(List.of("评委 ( 李四 ) 正在评分中，请稍后提交。"), op("src_scorertask", "submit", 63L));
    }

    @Test
    void invitedSuppliersAreNotRepeatedAndReachTheWinnerCountPerPackage() {
        // Invite form 7 is the parent for the first three calls and project 72 for the last two.
        FormView invite = FormHost.open("src_invitesupplier", 7L, new HashMap<>(), null);
        assertEquals(List.of(), opFromForm("src_supplier_invite", "submit", 2L, invite));
        assertEquals(List.of("标段：P2邀请的供应商数量小于中标供应商数量(2个)\n"), opFromForm("src_supplier_invite", "submit", 1L, invite));
        // Bill 3 repeats a supplier within package P1.
        assertEquals(List.of("标段:P1的供应商:甲重复"), opFromForm("src_supplier_invite", "submit", 3L, invite));
        // under a project's form: the numbers of the win rule page its template opens
        FormView project = FormHost.open("src_project", 72L, new HashMap<>(), null);
        assertEquals(List.of(), opFromForm("src_supplier_invite", "submit", 2L, project));
        // Under project 72 the minimum participant count is checked as well as the winner count,
        // so both shortfalls for P2 are joined in one error.
        assertEquals(List.of("标段：P2邀请的供应商数量小于中标供应商数量(2个)\n标段：P2邀请的供应商数量小于最低参与供应商数量(2个)\n"),
                opFromForm("src_supplier_invite", "submit", 1L, project));
    }

    @Test
    void ceilingPricesNeededByTheRankByBaseValueAndTheViePattern() {
        // project 1's template opens no rule pages: nothing is checked; project 71's opens them
        assertEquals(List.of(), opFromForm("src_purlist", "save", 1L, FormHost.open("src_project", 1L, new HashMap<>(), null)));
        assertEquals(List.of(), opFromForm("src_purlist", "save", 2L, FormHost.open("src_project", 71L, new HashMap<>(), null)));
        // Under project 71, list 1 fails both ceiling-price checks on row 2 while list 2 passes.
        assertEquals(List.of("第2行,排名方式按基准值时，含税起标价 不允许为空。\n", "第2行, 按起标价降价 时，含税起标价 不允许为空。\n"),
                opFromForm("src_purlist", "save", 1L, FormHost.open("src_project", 71L, new HashMap<>(), null)));
    }
}
