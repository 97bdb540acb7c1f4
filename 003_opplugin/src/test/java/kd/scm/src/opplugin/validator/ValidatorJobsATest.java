/*
 * Checks the validators run on save, submit, audit and other operations of sourcing bills by
 * executing each operation and comparing its errors, in order, with an expected list; an empty
 * list means every given bill passed. Each test starts from a cleared Store seeded from
 * validator-a.json, and several tests change one seeded record with set and run the operation
 * again to show which field a check reads. The second op overload runs just one given validator,
 * and batch drives a change-bill validator through ChangeHost instead. The last test reseeds from
 * flow.json.
 */
package kd.scm.src.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.ChangeHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.validator.ISrcValidator;

/** Validators registered under "<entity>.<operation>", run by the operation host on example/data/validator-a.json. */
class ValidatorJobsATest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        // The path is resolved against the working directory, so the tests must run from a folder
        // whose parent holds example/data.
        try (InputStream in = Files.newInputStream(Path.of("../example/data/validator-a.json"))) {
            SeedLoader.load(in);
        }
    }

    /** The errors of the operation on the bills; none when it passes. */
    static List<String> op(String entity, String opKey, Object... ids) {
        // All ids go to one operation, so a call checks several bills at once and collects their
        // errors in one list.
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create()).getErrors();
    }

    /** As op with only this validator (op --plugin): for keys that other validators share, whatever their data needs. */
    static List<String> op(ISrcValidator validator, String entity, String opKey, Object... ids) {
        return OperationServiceHelper.execute(opKey, entity, ids, OperateOption.create(), List.of(), List.of(), List.of(validator)).getErrors();
    }

    @Test
    void applySubmitNeedsAFlowAnOrgOnEveryRowAndOneSupplierForDirectPurchase() {
        // Bills 1, 4 and 6 pass together; each failing bill is run alone so its message is the
        // only error.
        assertEquals(List.of(), op("src_apply", "submit", 1L, 4L, 6L));
        assertEquals(List.of("该寻源申请审核后将下推项目启动，寻源流程不允许为空。"), op("src_apply", "submit", 2L));
        assertEquals(List.of("该寻源申请审核后将下推项目启动，申请信息的采购组织不允许为空。"), op("src_apply", "submit", 3L));
        // The supplier count 2 is reported inside the message, and the trailing newline is part of
        // it.
        assertEquals(List.of("核价/紧急采购/网购比价/价格录入的供应商最多一个。当前供应商数量为：2，请修改为一个供应商。\n"), op("src_apply", "submit", 5L));
    }

    @Test
    void applyAndDemandCannotBeUndoneOnceAProjectIsLive() {
        assertEquals(List.of(), op("src_apply", "unaudit", 1L));
        assertEquals(List.of("该寻源申请已下推项目启动，不允许反审核。请删除对应的项目启动后再反审核。"), op("src_apply", "unaudit", 2L));
        assertEquals(List.of(), op("src_demand", "unsubmit", 1L));
        assertEquals(List.of("已下推项目启动，不允许撤销。请删除对应的项目启动后再撤销。"), op("src_demand", "unsubmit", 2L));
        assertEquals(List.of("已下推寻源立项，不允许反审核。请先删除对应的寻源项目后再反审核。"), op("src_demand", "unaudit", 2L));
        // The refused unaudit leaves demand 2's parentid at "9", while the allowed unaudit of
        // demand 1 clears its parentid to null.
        assertEquals("9", BusinessDataServiceHelper.loadSingle(2L, "src_demand").getString("parentid"));
        assertEquals(List.of(), op("src_demand", "unaudit", 1L));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "src_demand").get("parentid"));
    }

    @Test
    void decisionSubmitNeedsOpenedNegotiationsAmountsAndWinners() {
        // project 4 has no budget field: no budget, the check passes
        assertEquals(List.of(), op("src_decision", "submit", 1L, 4L));
        // One bill's errors come in the order the checks report them, so the list fixes that
        // order; the last compares the decided amount 70 with the budget 50.
        assertEquals(List.of("该项目关联的议价单没有全部开标，请先开标处理后，再提交。",
                "未税总价和含税总价不能都为0，请确认数量单价是否填写，如填写请点击综合计算或手工填写供应商中标金额后再提交。",
                "中标未税金额、中标未税占比、中标含税金额、中标含税占比均为0，请综合计算后再提交", "标的名称为螺丝的份额之和必须为100%。",
                "第2行,签约属性为双方签约, 签约供应商数量只能有2个\n", "定标金额(70)超出预算金额(50)。"), op("src_decision", "submit", 2L));
        assertEquals(List.of(), op("src_decision", "unaudit", 1L));
        // Decision 2 has a notice sent and is refused; decision 1 has none.
        assertEquals(List.of("此项目已发送公告，请先反审核并删除相应公告后再操作。"), op("src_decision", "unaudit", 2L));
    }

    @Test
    void assessmentNeedsEveryPackageOpenedAndAssessedAndTheTaskFullyScored() {
        assertEquals(List.of(), op("src_bidassess", "submit", 1L));
        assertEquals(List.of("还有未开标的标段，请全部开标后再提交。"), op("src_bidassess", "submit", 2L));
        // The message names the scorer still assessing on bill 7.
        assertEquals(List.of("王五评标中，请全部评标后再提交。"), op("src_bidassess", "submit", 7L));
        // the scores of business indexes count only when experts score the business part
        assertEquals(List.of(), op("src_scorertask", "audit", 1L));
        set("src_bidopen_config", 1, "isbizscore", true);
        // With isbizscore on, task 1 fails the same way task 2 does, because its business index
        // scores now count.
        assertEquals(List.of("评标未完成，请确认评标明细已完成评分后再审核。"), op("src_scorertask", "audit", 1L));
        assertEquals(List.of("评标未完成，请确认评标明细已完成评分后再审核。"), op("src_scorertask", "audit", 2L));
    }

    @Test
    void compareSubmitWaitsForTheNegotiationToEnd() {
        assertEquals(List.of(), op(new SrcBidCompareSubmitValidator(), "src_compare", "submit", 1L));
        // The validator passes bill 1 and refuses bill 2, whose negotiation has not ended.
        assertEquals(List.of("议标未结束，不允许提交。"), op(new SrcBidCompareSubmitValidator(), "src_compare", "submit", 2L));
    }

    @Test
    void orderRatiosOfWinnersAreFilledSumTo100AndSplitTheQuantity() {
        set("src_purlistf7", 61, "cfmqty", 50);
        // Lowering cfmqty on list row 61 to 50 breaks the sum of decided quantities; a zero
        // orderratio then gives the empty-share message instead, and turning off isvalidateratio
        // on rule 1 lets the same bill pass.
        assertEquals(List.of("标的名称为钢板的定标数量之和必须等于标的数量"), op("src_decision", "submit", 1L));
        set("src_purlistf7", 61, "orderratio", 0);
        assertEquals(List.of("中标/备选/培养供应商份额不能为空。"), op("src_decision", "submit", 1L));
        // a project whose win rule does not check ratios
        set("src_project_rule", 1, "isvalidateratio", false);
        assertEquals(List.of(), op("src_decision", "submit", 1L));
    }

    @Test
    void batchDecisionChangeChecksTheRatiosOfItsPurchaseListItems() {
        // Change 302 fails on shares with no key but passes under unaudit, so the check depends on
        // the key given to ChangeHost.params.
        assertEquals("passed", batch(301, null));
        assertEquals("标的名称为螺丝的份额之和必须为100%。", batch(302, null));
        assertEquals("定标分录不能为空。", batch(303, null));
        assertEquals("passed", batch(302, "unaudit"));
    }

    /** The change framework's validate service on the change bill: its message, "passed" when it passes. */
    private static String batch(long changeId, String opKey) {
        DynamicObject change = BusinessDataServiceHelper.loadSingle(changeId, "src_bidchange");
        // params gets the change bill, the operation key (null when none is given) and an empty
        // map.
        ValidateResult result = ChangeHost.validate(new SrcBatchDecisionOrderRatioValidator(), change, ChangeHost.params(change, opKey, Map.of()));
        return result.isSuccess() ? "passed" : result.getMessage();
    }

    private static void set(String entity, long id, String field, Object value) {
        // Loads, sets one header field and saves, so the next operation reads the new value.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void openingNeedsEnoughSignedInScorersPerConfigRow() {
        assertEquals(List.of(), op("src_bidopen", "open", 1L));
        // Bid 2 has 2 technical scorers signed in against the 3 its config row requires.
        assertEquals(List.of("评委签到人数不符合要求，不能开标：\nP3/技术评委签到人数(2), 不符合要求(3)\n"), op("src_bidopen", "open", 2L));
        assertEquals(List.of(), op("src_aptitudeaudit", "aptopen", 1L));
        assertEquals(List.of("资审评委签到人数不符合要求，不能开标：\nP3评委签到人数(1), 不符合要求(2)\n"), op("src_aptitudeaudit", "aptopen", 2L));
        assertEquals(List.of("资审评委签到人数不符合要求，不能开标：\nP1评委签到人数(1), 不符合要求(2)\n"), op("src_aptitudeaudit2", "aptopen", 1L));
        assertEquals(List.of(), op("src_aptitudeaudit2", "aptopen", 2L));
        // a package not selected for opening is not checked
        set("src_bidopenpackage", 103, "isselect", false);
        // After package 103 is deselected the same aptitude audit passes, so only packages
        // selected for opening are counted.
        assertEquals(List.of(), op("src_aptitudeaudit", "aptopen", 2L));
    }

    @Test
    void businessBidsOpenOnlyAfterAnAuditedTechnicalOpening() {
        assertEquals(List.of(), op("src_bidopen", "bizopen", 1L, 4L));
        // Business opening is refused while the technical opening is missing on bill 2 or
        // unaudited on bill 3.
        assertEquals(List.of("该项目为先开技术标后开商务标，且当前未开技术标，不允许开商务标。"), op("src_bidopen", "bizopen", 2L));
        assertEquals(List.of("该项目为先开技术标后开商务标，且当前开技术标未审核，不允许开商务标。"), op("src_bidopen", "bizopen", 3L));
    }

    @Test
    void aptitudeConfigCoversEveryPackageWithoutRepeatsAndThePushChecksIt() {
        assertEquals(List.of(), op("src_aptitudeconfig", "submit", 1L));
        assertEquals(List.of("管理按标段，需要设置所有标段的资审方案", "第1行与第2行数据重复。"), op("src_aptitudeconfig", "submit", 2L));
        assertEquals(List.of(), op("src_aptitudeaudit", "push", 1L));
        // The same two faults come as two errors on submit but as one message joined by a newline
        // on push.
        assertEquals(List.of("管理按标段，需要设置所有标段的资审方案\n第1行与第2行数据重复。"), op("src_aptitudeaudit", "push", 2L));
        assertEquals(List.of("线上资审，资审方案不能为空。"), op("src_aptitudeaudit", "push", 3L));
        assertEquals(List.of("资审供应商来源不能为空。"), op("src_aptitudeaudit", "push", 4L));
        // weights of a package's aptitude rows add up to 100, and every row has a reviewer
        assertEquals(List.of("资质审查占比之和为60.00，不等于100.00;\n", "第1行的资审人员不能为空。"), op("src_aptitudeconfig", "submit", 3L));
        // the second aptitude review: the same checks, on its own config
        assertEquals(List.of(), op("src_aptitudeconfig2", "submit", 1L));
        assertEquals(List.of(), op("src_aptitudeaudit2", "push", 1L));
        assertEquals(List.of("资审供应商来源不能为空。"), op("src_aptitudeaudit2", "push", 2L));
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(1L, "src_aptitudeconfig2");
        // Setting the first entry's weight to 60 makes the sum 60, so push now fails with the
        // weight message, here without the trailing newline the submit message carries.
        cfg.getDynamicObjectCollection("entryentity").get(0).set("weight", 60);
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        assertEquals(List.of("资质审查占比之和为60.00，不等于100.00;"), op("src_aptitudeaudit2", "push", 1L));
    }

    @Test
    void expertEvaluationPushAndSubmit() {
        assertEquals(List.of(), op("src_expertevaluate", "push", 1L));
        // Push 2 reports two errors: the evaluation period order and scorers who are also the
        // experts evaluated.
        assertEquals(List.of("考评期间从 应早于 考评期间至。", "这些评委与专家重叠，评委不允许自己评自己： 张三"), op("src_expertevaluate", "push", 2L));
        // the evaluation settings component fails its own submit check
        assertEquals(List.of("第1行的评委不能为空。"), op("src_expertevaluate", "push", 3L));
        assertEquals(List.of(), op("src_evaluateconfig", "submit", 1L));
        // Config 4's weights sum to 80, not 100.
        assertEquals(List.of("专家考评占比之和为80.00，不等于100.00;\n"), op("src_evaluateconfig", "submit", 4L));
        assertEquals(List.of(), op("src_expertevaluate", "submit", 1L));
        // no task issued, then a scorer still scoring: the later message stands
        assertEquals(List.of("评委 ( 李四 ) 正在评分中，请稍后提交。"), op("src_expertevaluate", "submit", 2L));
    }

    @Test
    void projectSubmitNeedsEachRequiredBidDocumentPerPackage() {
        assertEquals(List.of(), op(new SrcBidDocValidator(), "src_project", "submit", 1L));
        // Project 3 lacks a required business document for a package.
        assertEquals(List.of("请上传商务文件"), op(new SrcBidDocValidator(), "src_project", "submit", 3L));
    }

    @Test
    void bidOpenConfigChecksAttachmentsScorersIndexTypesRatiosAndWeights() {
        assertEquals(List.of(), op("src_bidopen_config", "submit", 1L));
        // Config 2 reports four errors in order: missing offline scheme attachment, too few
        // scorers, packages without schemes, and a technical ratio sum of 50 against 60.
        assertEquals(List.of("评标设置：第1行未上传评标方案(线下)  ", "第1行的评委人数(2), 不符合要求(3)\n",
                "标段(P4)未维护技术评标方案\n标段(P4)未维护商务评标方案\n标段(P3)未维护商务评标方案\n",
                "P3的技术占比之和为50.00，不等于60.00;\n"), op("src_bidopen_config", "submit", 2L));
        assertEquals(List.of("如果技术占比、商务综合占比、综合评标占比均为0，且不需要专家评商务分(评委通过评标助手评商务分没有勾选)，则不需要评标，请使用询报价流程。\n",
                "评分设置分录不能为空。", "开标方式为“先开技术标，后开商务标”或“并行开技术标和商务标”，技术与商务的占比必须大于0%。"),
                op("src_bidopen_config", "submit", 3L));
    }

    @Test
    void entryChecksOfOtherBills() {
        // Each entity below passes on bill 1 and fails on one entry-level check on bill 2 or 3.
        assertEquals(List.of(), op("src_bidopen_tender", "submit", 1L));
        assertEquals(List.of("请填写废标原因。"), op("src_bidopen_tender", "submit", 2L));
        assertEquals(List.of(), op(new SrcBidPackageNameRepeatValidator(), "src_purlist", "submit", 1L));
        assertEquals(List.of("这些标包名称重复了，请修改：A"), op(new SrcBidPackageNameRepeatValidator(), "src_purlist", "submit", 2L));
        assertEquals(List.of(), op("src_biddoc_src", "submit", 1L));
        assertEquals(List.of("x.pdf 文件重复了2次\n"), op("src_biddoc_src", "submit", 2L));
        assertEquals(List.of(), op("src_compare_config", "submit", 1L));
        assertEquals(List.of("按标段设置推荐方案，但标段推荐方案为空", "这些标段未设置比价方案： P3;P4\n"), op("src_compare_config", "submit", 2L));
        // without package schemes a missing scheme fails with no message
        assertEquals(List.of(""), op("src_compare_config", "submit", 3L));
        assertEquals(List.of(), op("src_demand", "submit", 1L));
        // Demand 2 fails two checks, the estimated amount against the scene amounts and the
        // missing flow.
        assertEquals(List.of("预估未税总金额≥寻源场景未税金额之和。", "本项目未拆分多个寻源场景，寻源流程 不允许为空。"), op("src_demand", "submit", 2L));
        assertEquals(List.of("这些标的未关联到寻源场景，请处理：钢板;这些寻源场景未关联标的，请处理：场景B;"), op("src_demand", "submit", 3L));
        assertEquals(List.of(), op("src_evaluateexpert", "submit", 1L));
        assertEquals(List.of("待考评专家的专家编码为空，请先选择。"), op("src_evaluateexpert", "submit", 2L));
        assertEquals(List.of(), op("src_evaluateresult", "submit", 1L));
        assertEquals(List.of("考评等级不能为空，请先评分或手工维护考评等级。"), op("src_evaluateresult", "submit", 2L));
    }

    @Test
    void flowBillSubmitNeedsALiveProjectAndHandledUpstreamNodes() throws Exception {
        // Clearing again before loading flow.json keeps the validator-a rows out of the flow data.
        Store.clear();
        try (InputStream in = Files.newInputStream(Path.of("../example/data/flow.json"))) {
            SeedLoader.load(in);
        }
        assertEquals(List.of(), op("src_bidassess", "submit", 1L));
        assertEquals(List.of("请先审核上游‘评标’节点，否则无法提交。"), op("src_decision", "submit", 1L));
        assertEquals(List.of("项目已终止，不允许提交"), op("src_bidopen", "submit", 2L));
    }
}
