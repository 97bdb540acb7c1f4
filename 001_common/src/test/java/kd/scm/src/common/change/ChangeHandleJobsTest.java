/*
 * Checks the change services that write a bid change bill into the project's other bills. `handle`
 * loads a stored change bill, takes the first service registered under a name and runs it through
 * ChangeHost with an operation key and the given parameters. The test then checks the returned
 * result and reloads the affected bills from the store. `materialEnd` does the same for an
 * extension handler and returns the rows of the component it built. Some tests run a change that
 * should leave data alone before one that writes, so the assertions after each run show which bill
 * caused which write.
 */
package kd.scm.src.common.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.ChangeHost;
import kd.bos.stub.Plugins;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

/** Change bills 1xx carry a change to write into the project's bills; 2xx carry one the code leaves alone. */
class ChangeHandleJobsTest {

    /**
     * Reloads /change-handle.json before each test, so writes made by one service run are not seen
     * by the next test.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/change-handle.json"));
    }

    /** As the example's change command: the registered service on the stored change bill and its components. */
    private static HandleResult handle(String name, long changeId, String opKey) {
        DynamicObject changeBill = bill("src_bidchange", changeId);
        // Only the first registered instance is used; an empty list makes `get(0)` throw and fail
        // the test.
        IDataHandleService service = Plugins.instances(name, IDataHandleService.class).get(0);
        // The extra parameters are empty, so the service sees only the change bill and the
        // operation key.
        return ChangeHost.handle(service, changeBill, ChangeHost.params(changeBill, opKey, Map.of()));
    }

    private static void assertHandled(String message, String name, long changeId) {
        // No operation key is passed; only the batch decision test supplies one ("audit").
        HandleResult result = handle(name, changeId, null);
        assertTrue(result.isSuccess());
        // The expected message may be null, for services that report success without any text.
        assertEquals(message, result.getMessage());
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static String text(String entity, long id, String property) {
        return bill(entity, id).getString(property);
    }

    @Test
    void dateChangeWritesTheProjectCompeteTenderAndQuoteBillsAndLogs() {
        // Change 201 reports success, yet the project's open date and tender 61's deadline read
        // 2030-08-01 and 2030-06-01 afterwards.
        assertHandled("寻源项目时间变更成功", "SrcBidDateHandleService", 201);
        assertEquals("2030-08-01 10:00:00", text("src_projectf7", 1, "opendate"));
        assertEquals("2030-06-01 10:00:00", text("tnd_tenderbill", 61, "deadline"));
        // Change 101 writes the stop-bid and reply dates into the project and the deadline into
        // tenders 61 and 62 and quote bill 67.
        assertHandled("寻源项目时间变更成功", "SrcBidDateHandleService", 101);
        assertEquals("2030-05-01 10:00:00", text("src_projectf7", 1, "stopbiddate"));
        assertEquals("2030-04-01 10:00:00", text("src_projectf7", 1, "replydate"));
        for (long tenderId : new long[] {61, 62}) {
            assertEquals("2030-05-01 10:00:00", text("tnd_tenderbill", tenderId, "deadline"));
        }
        assertEquals("2030-05-01 10:00:00", text("tnd_quotebill", 67, "deadline"));
        DynamicObject compete = bill("src_competebill", 1);
        assertEquals("2030-05-10 10:00:00", compete.getString("opendate"));
        // The compete bill's rounds get different open dates: the first round 2030-06-10 and the
        // second 2030-05-10.
        assertEquals("2030-06-10 10:00:00", compete.getDynamicObjectCollection("turnsentry").get(0).getString("turnsopendate"));
        assertEquals("2030-05-10 10:00:00", compete.getDynamicObjectCollection("turnsentry").get(1).getString("turnsopendate"));
        // Two log rows exist, one for each successful date change, both carrying the success text
        // as reason.
        assertEquals(List.of("寻源项目时间变更成功", "寻源项目时间变更成功"),
                Store.all("pds_bizoperatelog").stream().map(log -> log.getString("reason")).collect(Collectors.toList()));
    }

    @Test
    void bidDocumentChangeCopiesTheNewFilesToTheDocAndItsCopies() {
        assertHandled("变更成功", "SrcBidDocChangeService", 102);
        // Doc 501 and its copy 511 both get the new pack file name and the first attachment
        // "标书A.pdf".
        for (long docId : new long[] {501, 511}) {
            assertEquals("新A.zip", text("src_biddoctplf7", docId, "packfilename"));
            assertEquals("标书A.pdf", bill("src_biddoctplf7", docId).getDynamicObjectCollection("bidattach").get(0).getString("fbasedataid.name"));
        }
        // Doc 503 gets its own new file name, so each doc takes the file from its own change row.
        assertEquals("新C.zip", text("src_biddoctplf7", 503, "packfilename"));
        // Change 202 has no entries, so the service reports failure with the empty-entry message.
        HandleResult result = handle("SrcBidDocChangeService", 202, null);
        assertFalse(result.isSuccess());
        assertEquals("变更失败，变更单分录为空", result.getMessage());
    }

    @Test
    void batchDecisionAuditsTheDecisionOnlyWhenEveryOpenedRowIsDecided() {
        // With the "audit" key, change 104 moves decision 1 to status "C".
        assertEquals("变更成功", handle("SrcBatchDecisionHanleDecisionStatus", 104, "audit").getMessage());
        assertEquals("C", text("src_decision", 1, "billstatus"));
        // Change 203 still reports success, but decision 3 stays at "A".
        assertEquals("变更成功", handle("SrcBatchDecisionHanleDecisionStatus", 203, "audit").getMessage());
        assertEquals("A", text("src_decision", 3, "billstatus"));
    }

    @Test
    void projectInfoChangeRenamesTheProjectUnlessNoNameIsGiven() {
        // Change 207 gives no name, so the project keeps its seeded name while the result still
        // reports success.
        assertHandled("寻源项目信息变更成功", "SrcProjectInfoChgService", 207);
        assertEquals("办公设备采购", text("src_project", 1, "bidname"));
        assertHandled("寻源项目信息变更成功", "SrcProjectInfoChgService", 109);
        assertEquals("办公设备及耗材采购", text("src_project", 1, "bidname"));
    }

    @Test
    void memberChangeReplacesTheCreatorAndTheMatchedMember() {
        // The project's creator becomes user 12, and the matched member row takes 12 with the new
        // phone and position.
        assertHandled("项目成员变更成功", "SrcProjectManChgService", 105);
        assertEquals(12L, bill("src_project", 1).getLong("creator.id"));
        DynamicObject member = bill("src_project_man", 1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(12L, member.getLong("bidder.id"));
        assertEquals("122", member.getString("phone"));
        assertEquals("经理", member.getString("position"));
        // The second member row keeps user 11, so only the matched member is replaced.
        assertEquals(11L, bill("src_project_man", 1).getDynamicObjectCollection("entryentity").get(1).getLong("bidder.id"));
    }

    @Test
    void memberChangeHandsUnopenedOpenTasksToTheNewMember() {
        // Change 204 reports no message and leaves open-task detail 87 with user 11.
        assertHandled(null, "SrcProjectManChgServiceOpenTask", 204);
        assertEquals(11L, bill("pds_bidopendetail", 87).getLong("bidder.id"));
        assertHandled("开标任务处理人、加解密任务处理人变更成功", "SrcProjectManChgServiceOpenTask", 105);
        // Change 105 moves task 87 to user 12, while task 88 keeps user 11.
        assertEquals(12L, bill("pds_bidopendetail", 87).getLong("bidder.id"));
        assertEquals(11L, bill("pds_bidopendetail", 88).getLong("bidder.id"));
    }

    @Test
    void ratioTypeChangeReplacesTheRuleRows() {
        // The rule's allocation type becomes "9" and its entries are replaced by two rows, the
        // first with ratio 60.
        assertHandled("定标份额分配方式变更成功", "SrcRatioTypeChgService", 110);
        DynamicObject rule = bill("src_project_rule", 1);
        assertEquals("9", rule.getString("ratiotype"));
        assertEquals(2, rule.getDynamicObjectCollection("entryentity").size());
        assertEquals(60, rule.getDynamicObjectCollection("entryentity").get(0).getInt("orderratio01"));
    }

    @Test
    void retenderReopensTheReturnedTendersOnce() {
        // Returned tender 63 gets number 3 and the new deadline, and the project base's stop-bid
        // date matches that deadline.
        assertHandled("退回重新投标变更成功", "SrcRetenderUpdateService", 106);
        DynamicObject tender = bill("tnd_tenderbill", 63);
        assertEquals(3, tender.getInt("number"));
        assertEquals("2030-05-01 10:00:00", tender.getString("deadline"));
        assertEquals("2030-05-01 10:00:00", text("src_project_base", 3, "stopbiddate"));
        // The unaudit service sets tender 63 back to "A", while tender 64 stays "C".
        assertHandled("退回重新投标变更成功", "SrcRetenderUnauditService", 106);
        assertEquals("A", text("tnd_tenderbill", 63, "billstatus"));
        assertEquals("C", text("tnd_tenderbill", 64, "billstatus"));
    }

    @Test
    void returnBidUnauditsTheNodesAndVoidsTheReturnedSuppliersScores() {
        // Change 205 leaves compare bill 4 at "C".
        assertHandled(null, "SrcRetenderUpdateNodeStatus", 205);
        assertEquals("C", text("src_compare", 4, "billstatus"));
        // Change 106 sets the pre-decision and compare bill 3 back to "A".
        assertHandled(null, "SrcRetenderUpdateNodeStatus", 106);
        assertEquals("A", text("src_predecision", 3, "billstatus"));
        assertEquals("A", text("src_compare", 3, "billstatus"));
        // Score task 55 becomes "E" and 56 stays "B"; technical assessment 57 is deleted while 58
        // remains.
        assertHandled(null, "SrcRetenderUpdateScoreStatus", 106);
        assertEquals("E", text("src_scoretask", 55, "bizstatus"));
        assertEquals("B", text("src_scoretask", 56, "bizstatus"));
        assertNull(bill("src_bidassess_tec", 57));
        assertEquals(58L, bill("src_bidassess_tec", 58).getPkValue());
    }

    @Test
    void negotiationDeadlineChangeReachesTheProjectAndTheRoundsQuotes() {
        // The new deadline reaches the project, negotiation bill 68 and quote bill 66, but quote
        // bill 67 keeps 2030-06-01.
        assertHandled("报价截止时间变更成功", "SrcNegotiateDeadlineChgService", 107);
        assertEquals("2030-03-01 10:00:00", text("src_projectf7", 1, "stopbiddate"));
        assertEquals("2030-03-01 10:00:00", text("src_negotiatebill", 68, "deadline"));
        assertEquals("2030-03-01 10:00:00", text("tnd_quotebill", 66, "deadline"));
        assertEquals("2030-06-01 10:00:00", text("tnd_quotebill", 67, "deadline"));
    }

    @Test
    void supplierChangeAddsMissingInviteEnrollAndTenderRowsOnly() {
        // Change 108 adds only the missing rows: two invites, a third enrolment for supplier 73
        // and a third bid-open supplier.
        assertHandled("变更成功", "SrcBidReplenishSupplierService", 108);
        assertEquals(2, Store.all("src_supplierinvite").size());
        assertEquals(3, Store.all("src_enrollsupplier").size());
        assertEquals(73L, Store.all("src_enrollsupplier").get(2).getLong("supplier.id"));
        assertEquals(3, Store.all("src_bidopensupplier").size());
        // a row without a package stands for the project's first package, where supplier 71 already tenders
        assertHandled("变更成功", "SrcBidReplenishSupplierService", 206);
        // The count stays at three, so no duplicate bid-open supplier is added.
        assertEquals(3, Store.all("src_bidopensupplier").size());
    }

    @Test
    void materialEndComponentListsTheEndedRowsForResourcingWhenTheFilterSaysSo() {
        // With only the purchase-list rows given, both rows of the built component have "issource"
        // "0".
        assertEquals(List.of("0", "0"), materialEnd(112, Map.of("purlist", "45,46")).stream()
                .map(row -> row.getString("issource")).collect(Collectors.toList()));
        List<DynamicObject> rows = materialEnd(113, Map.of("purlist", "45,46", "number", "resource"));
        // With "number" set to "resource", the second row is marked "1" for resourcing and keeps
        // quantity 20.
        assertEquals("1", rows.get(1).getString("issource"));
        assertEquals(20, rows.get(1).getInt("qty"));
    }

    /** As the example's change command on an extension handler: the rows of the component it made. */
    private static List<DynamicObject> materialEnd(long changeId, Map<String, String> given) {
        DynamicObject changeBill = bill("src_bidchange", changeId);
        IExtPluginHandler handler = Plugins.instances("SrcCreateMaterialEndComp", IExtPluginHandler.class).get(0);
        // The handler gets the given map as parameters with no operation key, then builds the
        // component stored under the change bill's id.
        ChangeHost.process(handler, changeBill, ChangeHost.params(changeBill, null, given));
        return TemplateUtil.getComponentData(String.valueOf(changeId), "src_materialend").getDynamicObjectCollection("entryentity");
    }

    @Test
    void materialEndCreatesOneProjectAndPurchaseListForTheResourcedRows() {
        // Change 208 creates no project, so three projects remain.
        assertHandled(null, "SrcMaterialEndProjectCreator", 208);
        assertEquals(3, Store.all("src_project").size());
        assertHandled("变更成功", "SrcMaterialEndProjectCreator", 111);
        // Change 111 adds a fourth project, named "再寻源", and a purchase list whose parentid points
        // at it.
        DynamicObject project = Store.all("src_project").get(3);
        assertEquals("再寻源", project.getString("bidname"));
        DynamicObject purlist = Store.all("src_purlist_stand").get(1);
        assertEquals(project.getPkValue(), purlist.getLong("parentid"));
        // The purchase list holds the two resourced rows in order, read through the field
        // "materialnane", and the first row has entry status "A".
        assertEquals(List.of("笔记本电脑", "打印机"), purlist.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("materialnane")).collect(Collectors.toList()));
        assertEquals("A", purlist.getDynamicObjectCollection("entryentity").get(0).getString("entrystatus"));
    }
}
