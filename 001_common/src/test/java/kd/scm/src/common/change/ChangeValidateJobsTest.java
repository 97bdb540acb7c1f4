/*
 * Each registered change-bill validation service is looked up by name and run against change bills
 * seeded from change.json, and the test checks whether it passes or refuses, with which message.
 * Every test reseeds the store first, so a bill one test saves never reaches another. validate
 * loads the stored bill, takes the service, builds its parameters through ChangeHost and returns
 * the ValidateResult. assertPasses and assertRefused both go through validate, so all checks share
 * one calling path.
 */
package kd.scm.src.common.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.ChangeHost;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateResult;

/** Change bills 1xx are on project 1 (or 3) and pass; change bills 2xx are refused. */
class ChangeValidateJobsTest {

    /**
     * JUnit runs this before every test, so each test starts from the same seeded records.
     */
    @BeforeEach
    void seed() throws Exception {
        // Clearing before loading keeps records written by an earlier test from mixing with the
        // fresh seed.
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/change.json"));
    }

    /** As the example's change command: the registered service on the stored change bill and its components. */
    static ValidateResult validate(String name, long changeId) {
        // Every change id used below is read from the "src_bidchange" entity; an id missing from
        // change.json gives the service nothing to check.
        DynamicObject changeBill = BusinessDataServiceHelper.loadSingle(changeId, "src_bidchange");
        // Only the first instance registered under the name is run; an unregistered name gives an
        // empty list, and get(0) then throws IndexOutOfBoundsException.
        IDataValidateService service = Plugins.instances(name, IDataValidateService.class).get(0);
        // The parameters are built from the same bill passed as the first argument, with null and
        // an empty map for the other two inputs.
        return ChangeHost.validate(service, changeBill, ChangeHost.params(changeBill, null, Map.of()));
    }

    /**
     * The result's message is the assertion's failure text, so an unexpected refusal shows the
     * service's own reason.
     */
    private static void assertPasses(String name, long changeId) {
        ValidateResult result = validate(name, changeId);
        assertTrue(result.isSuccess(), result.getMessage());
    }

    /**
     * The expected message is compared exactly, null included, so a service that refuses without a
     * message is checked with null.
     */
    private static void assertRefused(String message, String name, long changeId) {
        ValidateResult result = validate(name, changeId);
        // Failure must be reported through isSuccess, not only through a message.
        assertFalse(result.isSuccess());
        assertEquals(message, result.getMessage());
    }

    @Test
    void projectMustBeAuditedAndPresent() {
        // Bill 101 passes both project checks, while 201 and 299 are each refused with no message
        // at all.
        assertPasses("SrcBidAmountValidateService", 101);
        assertRefused(null, "SrcBidAmountValidateService", 201);
        assertPasses("SrcBidCategoryValidateService", 101);
        assertRefused(null, "SrcBidCategoryValidateService", 299);
    }

    @Test
    void newDatesMustLieAheadAndBeforeTheOpening() {
        assertPasses("SrcBidDateNewBidStopDateValidateService", 101);
        // Bill 111 is a second passing case for the same date service, next to 101.
        assertPasses("SrcBidDateNewBidStopDateValidateService", 111);
        // Only the start of the message is compared, so whatever follows the quoted deadline is
        // free to vary.
        assertTrue(validate("SrcBidDateNewBidStopDateValidateService", 201).getMessage().startsWith("投标截止时间(2020-01-02 10:00:00)不能早于当前时间"));
        // Bill 202 hits the refusal for having none of the four dates filled in.
        assertRefused("报名截止时间/投标截止时间/预计开标时间/预计竞价开始时间 不能都为空。", "SrcBidDateNewBidStopDateValidateService", 202);
    }

    @Test
    void noDateChangeOnceOpenedOrPastTheDeadline() {
        // The opening and deadline checks both refuse bill 201, each with its own message.
        assertPasses("SrcBidDateOpenValidateService", 101);
        assertRefused("项目已开标，不允许变更", "SrcBidDateOpenValidateService", 201);
        assertPasses("SrcBidStopDateValidateService", 101);
        assertRefused("投标截止时间(2020-01-01 10:00:00)已过，不允许进行变更。", "SrcBidStopDateValidateService", 201);
    }

    @Test
    void bidDocumentChangeNeedsNewFilesBeforeOpeningAndTendering() {
        // Bid-document changes use bills 102 and 203; one bill, 203, is refused by all three
        // validators.
        assertPasses("SrcBidDocChgBidOpenValidator", 102);
        assertRefused("该项目已开标，不允许变更招标文件。", "SrcBidDocChgBidOpenValidator", 203);
        assertPasses("SrcBidDocChgNoChangeValidator", 102);
        assertRefused("变更单没有变化，不允许提交。", "SrcBidDocChgNoChangeValidator", 203);
        assertPasses("SrcBidDocChgTenderValidator", 102);
        assertRefused("该项目供应商已投标，不允许变更招标文件。", "SrcBidDocChgTenderValidator", 203);
    }

    @Test
    void decisionChangeSharesMustSumToHundred() {
        // Bill 206 fails on share totals for one item, and 207 on every row being marked not
        // recommended.
        assertPasses("SrcBidNumResValidateService", 104);
        assertRefused("标的名称为笔记本电脑多个供应商中标份额之和必须为100%。", "SrcBidNumResValidateService", 206);
        assertRefused("不能全部设置为不推荐。", "SrcBidNumResValidateService", 207);
    }

    @Test
    void noTerminationOfAFinishedPushedOrApprovingProject() {
        // Bill 201 is refused by all three termination checks, and the push check names the
        // contract number in its message.
        assertPasses("SrcBidProjectEndValidateFinish", 101);
        assertRefused("当前项目已完成，不允许终止或废标。", "SrcBidProjectEndValidateFinish", 201);
        assertPasses("SrcBidProjectEndValidatePush", 101);
        assertRefused("项目下的合同(HT-001)已下推，不允许终止或废标。", "SrcBidProjectEndValidatePush", 201);
        assertPasses("SrcProjectValidateInProcess", 101);
        assertRefused("本项目正在工作流审批中，请撤销或完成审批后再终止项目。", "SrcProjectValidateInProcess", 201);
    }

    @Test
    void schemeChangeOnlyWhileSavedUnscoredAndChanged() {
        assertPasses("SrcBidSchemeChgBillStatusValidator", 103);
        assertRefused("该寻源项目的 资质审查 非暂存状态，不允许变更方案和评委。", "SrcBidSchemeChgBillStatusValidator", 204);
        assertPasses("SrcBidSchemeChgScoreStatusValidator", 103);
        // The expected message ends with a newline, so the comparison needs the text exactly as
        // the service builds it.
        assertRefused("该寻源项目的(综合评分法)评委已评分，不允许变更方案和评委。\n", "SrcBidSchemeChgScoreStatusValidator", 204);
        assertPasses("SrcBidSchemeChgSubmitValidator", 103);
        // Bill 204 passes the submit check's reach; the unchanged-bill refusal is tested on 205.
        assertRefused("变更单没有变化，不允许提交。", "SrcBidSchemeChgSubmitValidator", 205);
    }

    @Test
    void negotiationMustBeAuditedUnopenedWithAFutureDeadline() {
        // The deadline service has two refusals: unaudited (211) and a deadline earlier than now
        // (212).
        assertPasses("SrcNegotiateDeadlineChgValidate", 107);
        assertRefused("该议价单未审核，请直接修改或删除即可，无需进行变更", "SrcNegotiateDeadlineChgValidate", 211);
        assertRefused("报价截止时间(变更后)不允许早于当前时间", "SrcNegotiateDeadlineChgValidate", 212);
        assertPasses("SrcNegotiateEndValidate", 108);
        assertRefused("该议价单已开标，不允许进行变更", "SrcNegotiateEndValidate", 213);
    }

    @Test
    void memberChangeMustChangeSomething() {
        // Bill 208 carries no change, and only this is refused.
        assertPasses("SrcProjectManChgValidator", 105);
        assertRefused("变更单没有变化，不允许提交。", "SrcProjectManChgValidator", 208);
    }

    @Test
    void retenderNeedsAFlagDistinctRowsAndAnUnsubmittedDecision() {
        assertPasses("SrcRetenderCommonValidator", 106);
        // Bill 209 is refused by both retender validators for different reasons, and 210 fails on
        // duplicate rows 1 and 2.
        assertRefused("允许供应商修改标书/允许供应商修改报价，至少需要勾选一个。", "SrcRetenderCommonValidator", 209);
        assertRefused("第1行与第2行数据重复。", "SrcRetenderCommonValidator", 210);
        assertPasses("SrcRetenderOpenStatusValidator", 106);
        assertRefused("本项目定标单已提交或已审核，不允许退回重新投标。", "SrcRetenderOpenStatusValidator", 209);
    }

    @Test
    void supplierChangeNeedsPackagesAndAutoPublish() {
        // Package supplements are refused when the project's management mode is not by package
        // (201), and the entity check when a row has no package (215).
        assertPasses("SrcSupplierAddPackageValidator", 101);
        assertRefused("该项目的管理方式不是按标段，不允许供应商补充标段。", "SrcSupplierAddPackageValidator", 201);
        assertPasses("SrcSupplierEntityValidateService", 110);
        assertRefused("标段不能为空", "SrcSupplierEntityValidateService", 215);
    }

    @Test
    void supplierDiscardNeedsReasonsAndUnopenedPackages() {
        // Bill 214 is refused by both discard validators: once for a missing reason, once for an
        // already opened package B.
        assertPasses("SrcSupplierInvalidValidate", 109);
        assertRefused("废标供应商的废标原因不能为空，请填写废标原因后再提交。", "SrcSupplierInvalidValidate", 214);
        assertPasses("SrcSupplierInvalidValidateDecssion", 109);
        assertRefused("标段B已开标,不允许弃标段。", "SrcSupplierInvalidValidateDecssion", 214);
    }
}
