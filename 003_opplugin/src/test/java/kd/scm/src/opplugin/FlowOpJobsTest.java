/*
 * Tests audit and unaudit on the flow bills of a sourcing project, seeded from flow.json before
 * each test and run through OperationServiceHelper. Status letters are compared as stored; as the
 * tests use them, C is handled, B processing and A not started. Each flow bill holds entrymainflow
 * rows with entrysubflow children: assessNode reads main row 1, sub row 1, and change edits a
 * field by a dotted path and saves the whole bill so the next operation sees it. Assertions reload
 * bills after each operation rather than keeping earlier objects.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** Flow bills of project 1: project and bid opening handled, assessment processing, decision not started. */
class FlowOpJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/flow.json"));
    }

    private static OperationResult op(String opKey, String entity, long id) {
        // Runs the operation on one bill id with default options; callers read success and errors
        // from the returned result.
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, OperateOption.create());
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Path segments alternate collection name and row index and end with the field:
     * "entrymainflow.1.entrysubflow.1.subisaudit" steps to main row 1, then sub row 1, then sets
     * subisaudit. A one-part path such as "bizstatus" sets a header field, because the loop only
     * steps while at least two parts remain after i.
     */
    private static void change(String entity, long id, String path, Object value) {
        DynamicObject obj = bill(entity, id);
        String[] parts = path.split("\\.");
        DynamicObject target = obj;
        for (int i = 0; i + 1 < parts.length; i += 2) {
            target = target.getDynamicObjectCollection(parts[i]).get(Integer.parseInt(parts[i + 1]));
        }
        target.set(parts[parts.length - 1], value);
        // The whole loaded bill is saved, not just the changed row.
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    private static DynamicObject assessNode(DynamicObject flowBill) {
        // Main row 1, sub row 1 is taken as the assessment node on every flow bill, so the seeds
        // must keep that layout.
        return flowBill.getDynamicObjectCollection("entrymainflow").get(1).getDynamicObjectCollection("entrysubflow").get(1);
    }

    @Test
    void auditHandlesTheBillAndMovesEveryFlowBillToTheNextNode() {
        // Auditing assessment moves the flow: the bill and its node become C, its current node
        // becomes DECISION, the decision bill and its third main row become B, and the bid-opening
        // bill's copy of the assessment node is also C.
        OperationResult result = op("audit", "src_bidassess", 1);
        assertTrue(result.isSuccess(), result.getErrors().toString());
        DynamicObject assess = bill("src_bidassess", 1);
        assertEquals("C", assess.getString("bizstatus"));
        assertEquals("C", assessNode(assess).getString("subflowbillstatus"));
        assertEquals("DECISION", assess.getString("currentnode.number"));
        DynamicObject decision = bill("src_decision", 1);
        assertEquals("B", decision.getString("bizstatus"));
        assertEquals("定标", decision.getString("currentnodename"));
        assertEquals("B", decision.getDynamicObjectCollection("entrymainflow").get(2).getString("flowbizstatus"));
        assertEquals("C", assessNode(bill("src_bidopen", 1)).getString("subflowbizstatus"));
    }

    @Test
    void auditEndsTheBillsNodeInTheSourcePlanAndUnauditReopensIt() {
        assertTrue(op("audit", "src_bidassess", 1).isSuccess());
        // Audit sets the actual end date on plan 81's first entry; unaudit clears it back to null.
        DynamicObject planRow = bill("pds_sourceplan", 81).getDynamicObjectCollection("entryentity").get(0);
        assertTrue(planRow.getDate("actenddate") != null);
        assertTrue(op("unaudit", "src_bidassess", 1).isSuccess());
        assertEquals(null, bill("pds_sourceplan", 81).getDynamicObjectCollection("entryentity").get(0).getDate("actenddate"));
    }

    @Test
    void unauditSetsTheBillProcessingAndItsDownstreamNodesNotStarted() {
        // Unauditing bid opening reverts it to billstatus A and bizstatus B with its current node
        // back to bid opening, and resets assessment and decision to A.
        OperationResult result = op("unaudit", "src_bidopen", 1);
        assertTrue(result.isSuccess(), result.getErrors().toString());
        DynamicObject bidOpen = bill("src_bidopen", 1);
        assertEquals("A", bidOpen.getString("billstatus"));
        assertEquals("B", bidOpen.getString("bizstatus"));
        assertEquals("开标", bidOpen.getString("currentnodename"));
        assertEquals("A", bill("src_bidassess", 1).getString("bizstatus"));
        assertEquals("A", bill("src_decision", 1).getString("bizstatus"));
    }

    @Test
    void bidOpenUnauditIsCancelledOnceABidIsOpened() {
        // assessment processing and the technical bid opened
        assertEquals(List.of("项目已开技术标，不允许反审核"), op("unaudit", "src_bidopen", 4).getErrors());
        // Each change saves bill 54 on its own, so every assertion below runs against the flags as
        // they stand after all preceding changes.
        change("src_bidopen_open", 54, "entryentity.0.isbizopen", true);
        change("src_bidopen_open", 54, "entryentity.0.istecopen", false);
        assertEquals(List.of("项目已开商务标，不允许反审核"), op("unaudit", "src_bidopen", 4).getErrors());
        // a technical bid opened while assessment has not started still gets the business-bid message
        change("src_bidopen_open", 54, "entryentity.0.istecopen", true);
        change("src_bidopen_open", 54, "entryentity.0.isbizopen", false);
        change("src_bidopen", 4, "entrymainflow.1.entrysubflow.1.subflowbizstatus", "A");
        assertEquals(List.of("项目已开商务标，不允许反审核"), op("unaudit", "src_bidopen", 4).getErrors());
        // The refused unaudits leave bill 4 at billstatus C.
        assertEquals("C", bill("src_bidopen", 4).getString("billstatus"));
    }

    @Test
    void endedProjectsAreRefusedOrLeftUnchanged() {
        // Bill 2 itself is ended, so both audit and unaudit are refused, each with its own
        // message.
        assertEquals(List.of("项目已终止，不允许审核"), op("audit", "src_bidopen", 2).getErrors());
        assertEquals(List.of("项目已终止，不允许反审核"), op("unaudit", "src_bidopen", 2).getErrors());
        // the bill is not ended but its project is: the operation runs, the flow does not move
        change("src_project", 1, "bizstatus", "E");
        // With only the project ended the audit succeeds, but assessment stays B and decision
        // stays A.
        assertTrue(op("audit", "src_bidassess", 1).isSuccess());
        assertEquals("B", bill("src_bidassess", 1).getString("bizstatus"));
        assertEquals("A", bill("src_decision", 1).getString("bizstatus"));
    }

    @Test
    void auditNeedsTheUpstreamNodesHandledAndUnauditNoDownstreamNodeHandled() {
        // Decision cannot be audited while its upstream assessment node is unhandled; once
        // assessment is audited, bid opening cannot be unaudited because a downstream node is
        // handled.
        assertEquals(List.of("请先审核上游‘评标’节点，否则无法提交。"), op("audit", "src_decision", 1).getErrors());
        assertTrue(op("audit", "src_bidassess", 1).isSuccess());
        assertEquals(List.of("请先反审核下游‘评标’节点，否则无法反审核。"), op("unaudit", "src_bidopen", 1).getErrors());
    }

    @Test
    void aNodeThatNeedsNoAuditIsHandledWithoutMovingTheFlow() {
        // With subisaudit off, audit still marks the bill C, but the current node stays at
        // assessment and decision stays A.
        change("src_bidassess", 1, "entrymainflow.1.entrysubflow.1.subisaudit", false);
        assertTrue(op("audit", "src_bidassess", 1).isSuccess());
        DynamicObject assess = bill("src_bidassess", 1);
        assertEquals("C", assess.getString("bizstatus"));
        assertEquals("评标", assess.getString("currentnodename"));
        assertEquals("A", bill("src_decision", 1).getString("bizstatus"));
    }
}
