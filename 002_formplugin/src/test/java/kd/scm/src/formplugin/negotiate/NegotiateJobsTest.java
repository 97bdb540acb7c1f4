/*
 * Runs the negotiation extension handlers by name through ExtPluginFactory over seeded compare and
 * negotiation bills. It checks the context's success flag and message, the grid selection and the
 * negotiation bill saved. The ext helper opens a bill, selects rows when given, builds a context
 * from the view and executes the handlers registered under the name. The pre-save helper instead
 * opens an entry view together with a negotiation bill's view and passes the save operation key.
 */
package kd.scm.src.formplugin.negotiate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** Compare bill 1 (project 1) may be negotiated; compare bill 2 (project 2) is refused by every check. */
class NegotiateJobsTest {

    /**
     * Emptying the store before each reload matters here because adding a negotiation saves new
     * bills.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/negotiate.json"));
    }

    /** As the example's ext command: the bill opened in the form host, rows selected, the registered handlers. */
    static ExtPluginContext ext(String name, String entity, long id, int... rows) {
        FormView view = FormHost.open(entity, id, null, null);
        // With no rows given the grid stays unselected: project 3 is then refused, while project 4
        // still succeeds.
        if (rows.length > 0) {
            ((EntryGrid) view.getControl("entryentity")).selectRows(rows, 0);
        }
        // No operation key is passed here, unlike preSave, which passes "save".
        ExtPluginContext context = ExtPluginFactory.createContext(view, null, true);
        ExtPluginFactory.executeExtplugin(name, context, true);
        return context;
    }

    private static void assertFails(String message, ExtPluginContext context) {
        // The success flag is checked first; the message must then match the whole text, newlines
        // included.
        assertEquals(false, context.isSucced());
        assertEquals(message, context.getMessage());
    }

    @Test
    void projectChecksRefuseWhatBlocksANegotiation() {
        // Each project check passes for compare bill 1 and fails for bill 2 with its own message.
        assertTrue(ext("SrcNegotiateVerifyBatDecAudit", "src_compare", 1).isSucced());
        assertFails("该项目关联的分批定标单没有全部审核，请先审核后，再提交。", ext("SrcNegotiateVerifyBatDecAudit", "src_compare", 2));
        assertTrue(ext("SrcNegotiateVerifyCfmStatus", "src_compare", 1).isSucced());
        assertFails("报价已锁定,不允许添加议价", ext("SrcNegotiateVerifyCfmStatus", "src_compare", 2));
        assertTrue(ext("SrcNegotiateVerifyCompeteEnd", "src_compare", 1).isSucced());
        assertFails("已发起多轮竞价，请勿重复发起议价", ext("SrcNegotiateVerifyCompeteEnd", "src_compare", 2));
        assertTrue(ext("SrcNegotiateVerifyNegBillEnd", "src_compare", 1).isSucced());
        assertFails("本轮议标未结束，不能发起下一轮议价", ext("SrcNegotiateVerifyNegBillEnd", "src_compare", 2));
    }

    @Test
    void negSchemeLimitsTurnsOfTheSelectedRowsAndForbids() {
        // Rows 1 and 3 are within the scheme. Adding row 2 fails because its two turns reach the
        // allowed two, since equal counts are refused too. The message is the scheme name, then
        // one newline-ended line per offending row, with 1-based row numbers.
        assertTrue(ext("SrcNegotiateVerifyNegScheme", "src_compare", 1, 0, 2).isSucced());
        assertFails("限两次议价\n第 2 行--螺栓：已议价次数( 2 )大于等于允许议价次数( 2 )，请勿添加到议价单。\n",
                ext("SrcNegotiateVerifyNegScheme", "src_compare", 1, 0, 1, 2));
        // Bill 2's scheme forbids negotiation outright, so no rows need to be selected.
        assertFails("不议价 不允许议价。", ext("SrcNegotiateVerifyNegScheme", "src_compare", 2));
    }

    @Test
    void autoSelectPicksTheRowsOfMatchingPurlists() {
        // No rows are passed; the handler itself picks indexes 0 and 2 and sets them both on the
        // context and in the grid.
        ExtPluginContext context = ext("SrcNegotiateAutoSelectData", "src_compare", 1);
        assertArrayEquals(new int[] {0, 2}, context.getSelectIndexs());
        assertArrayEquals(new int[] {0, 2}, ((EntryGrid) context.getView().getControl("entryentity")).getSelectRows());
        assertFails("没有符合“自动议价筛选方案”的标的，请先填写份额并进行综合计算", ext("SrcNegotiateAutoSelectData", "src_compare", 2));
    }

    private static DynamicObject negBill(ExtPluginContext context) {
        // The handler leaves the negotiation bill id in the page cache as a string, which is
        // parsed to a long to load the bill.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getView().getPageCache().get("billid")), "src_negotiatebill");
    }

    private static List<Long> srcEntryIds(DynamicObject negBill) {
        // Lists each negotiation row's srcentryid in row order.
        return negBill.getDynamicObjectCollection("entryentity").stream().map(row -> row.getLong("srcentryid")).collect(Collectors.toList());
    }

    @Test
    void addNegBillPutsTheSelectedRowsOnANewOrTheOpenNegotiation() {
        // project 1: its negotiation is audited, a second round is created
        ExtPluginContext context = ext("SrcNegotiateAddNegBill", "src_compare", 1, 0, 2);
        assertEquals("添加议价成功", context.getMessage());
        // The record holds the helper's selection, then the view-negotiation button made visible.
        assertEquals(List.of("select entryentity: [0, 2]", "visible true: viewnegbill"), ((FormView) context.getView()).record());
        // Turns "2" marks the new second round; selected rows 0 and 2 become source entries 11 and
        // 13.
        assertEquals("2", negBill(context).getString("turns"));
        assertEquals(List.of(11L, 13L), srcEntryIds(negBill(context)));
        // project 2: its open negotiation is past its deadline, a second round is created too
        context = ext("SrcNegotiateAddNegBill", "src_compare", 2, 0);
        // Project 2's row 0 is source entry 21, now in a new second round.
        assertEquals("2", negBill(context).getString("turns"));
        assertEquals(List.of(21L), srcEntryIds(negBill(context)));
        // project 4: the open negotiation gets the row it lacks
        context = ext("SrcNegotiateAddNegBill", "src_compare", 4);
        // The open negotiation, bill 304, is reused rather than replaced, and it now holds both 41
        // and 42.
        assertEquals("304", context.getView().getPageCache().get("billid"));
        assertEquals(List.of(41L, 42L), srcEntryIds(negBill(context)));
        // Bill 3 with no rows selected is refused.
        assertFails("请选择需要议价的报价分录。", ext("SrcNegotiateAddNegBill", "src_compare", 3));
    }

    private static ExtPluginContext preSave(long id, long negBillId) {
        // The entry form is opened together with a view of negotiation bill negBillId, and the
        // context gets the save operation key.
        FormView view = FormHost.open("src_negotiate_entry", id, null, FormHost.open("src_negotiatebill", negBillId, null, null));
        ExtPluginContext context = ExtPluginFactory.createContext(view, "save", true);
        ExtPluginFactory.executeExtplugin("SrcNegotiatePreSaveData", context, true);
        return context;
    }

    @Test
    void preSaveSetsTheBillTypeAndTheLocalAmountsOfAnOfflineNegotiation() {
        // Entry 1 with bill 305 gets bill type "4"; row 2's local tax amount is compared by
        // compareTo, so a different scale still counts as 197.75.
        ExtPluginContext context = preSave(1, 305);
        assertEquals("4", context.getView().getModel().getValue("billtype"));
        assertEquals(0, new java.math.BigDecimal("197.75").compareTo(context.getView().getModel().getEntryEntity("entryentity").get(1).getBigDecimal("loctaxamount")));
        // Entry 2 with bill 306 gets bill type "3", and its local amount is left null.
        context = preSave(2, 306);
        assertEquals("3", context.getView().getModel().getValue("billtype"));
        assertEquals(null, context.getView().getModel().getEntryEntity("entryentity").get(0).get("locamount"));
        // Entry 3 is refused for missing negotiation data, even against bill 305.
        assertFails("议价单信息为空,不允许保存/提交", preSave(3, 305));
    }
}
