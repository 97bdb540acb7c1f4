/*
 * Checks the contract form's push validators and close callbacks against seeded store data. Each
 * test empties the store, reloads the seed, opens contract 1 in the form host with one shared bill
 * plug-in and selects grid rows. It then runs a validator and reads the returned string, the page
 * cache, the cancel flag and the view's record of UI events. The close-callback cases run a
 * validator first, so the selection and source are cached on the page, as the first test shows
 * validators do, before the callback receives the dialog's return data.
 */
package kd.scm.src.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** Contract 1: rows 1, 2, 4, 5 from source A (row 2 fully ordered, row 4 no exchange rate, row 5 no formal supplier), row 3 from B. */
class ContractPushJobsTest {

    /**
     * One do-nothing plug-in instance is passed both to every opened view and to the close
     * callbacks, so a callback works on the same plug-in the view was opened with.
     */
    private final AbstractBillPlugIn billPlugIn = new AbstractBillPlugIn() {
    };

    /**
     * Emptying the store before each reload keeps rows saved by one test out of the next; the seed
     * path is relative to the module's working directory.
     */
    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/contract-order.json"));
    }

    /** As the example's extend command: the contract's view with the rows selected. */
    private FormView view(int... rows) {
        // Always opens contract 1; indexes are zero-based, so view(0, 1) selects rows 1 and 2 of
        // the class comment, and the selection becomes entry 0 of the view's record.
        FormView view = FormHost.open("src_contract", 1L, null, null, billPlugIn);
        ((EntryGrid) view.getControl("entryentity")).selectRows(rows, 0);
        return view;
    }

    /**
     * Builds a fresh collection of the entry rows at the given zero-based indexes, in the order
     * given, for the validator overload that takes the rows explicitly.
     */
    private static DynamicObjectCollection rows(FormView view, int... rows) {
        DynamicObjectCollection selected = new DynamicObjectCollection();
        for (int row : rows) {
            selected.add(view.getModel().getEntryEntity("entryentity").get(row));
        }
        return selected;
    }

    @Test
    void contractValidatorCachesTheSelectionOrRefuses() {
        // Rows 1 and 2 share source A, so the validator returns "XK" and caches their entry ids
        // 101 and 102 as a bracketed list, plus the source letter.
        FormView view = view(0, 1);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(view);
        assertEquals("XK", new SrcContractToContractValidator().validate(view, args));
        assertEquals("[101,102]", view.getPageCache().get("selectRows"));
        assertEquals("A", view.getPageCache().get("source"));

        // Rows 1 and 3 come from sources A and B: the validator returns an empty string, cancels,
        // and records the mixed-source error after the selection.
        view = view(0, 2);
        args = new BeforeDoOperationEventArgs(view);
        assertEquals("", new SrcContractToContractValidator().validate(view, args));
        assertTrue(args.isCancel());
        assertEquals(List.of("select entryentity: [0, 2]", "error: 多种数据来源的申请单无法下推合同"), view.record());

        // Index 4 is row 5, which has no formal supplier; record entry 1 is the error because
        // entry 0 is the selection.
        view = view(4);
        assertEquals("", new SrcContractToContractValidator().validate(view, new BeforeDoOperationEventArgs(view)));
        assertEquals("error: 先维护正式供应商数据后再关联生成合同", view.record().get(1));
    }

    @Test
    void orderValidatorRefusesARowWithNothingLeftToOrder() {
        // Row 2 is fully ordered: the operation is cancelled although the validator still returns
        // "XK", and the message names the 1-based row and ends with CRLF.
        FormView view = view(0, 1);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(view);
        assertEquals("XK", new SrcContractToOrderValidator().validate(view, args));
        assertTrue(args.isCancel());
        assertEquals("error: 第2行,数量不符合下推规则，请确保下推后关联订单数量不大于定标数量\r\n", view.record().get(1));
    }

    @Test
    void xhOrderValidatorListsEveryFailingRowInOneTip() {
        // For rows 1, 2 and 4 the single tip joins every failing message with a newline, grouped
        // by check rather than by row: row 2's quantity, row 4's missing rate, then row 2's
        // purchase info.
        FormView view = view(0, 1, 3);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(view);
        new SrcContractToXhOrderValidator().validate(view, args, rows(view, 0, 1, 3), false);
        assertTrue(args.isCancel());
        // row 4 still has 0.5 to order (10.5 - 10)
        assertEquals("tip: 第2行关联订单数量大于等于数量，无法下推采购订单。\n第4行分录汇率为空，不允许下推采购订单。\n"
                + "第2行分录物料不存在物料采购信息，请先维护物料采购信息。\n", view.record().get(1));

        // Rows from sources A and B get only the inconsistent-source tip, with no per-row
        // messages.
        view = view(0, 2);
        args = new BeforeDoOperationEventArgs(view);
        new SrcContractToXhOrderValidator().validate(view, args, rows(view, 0, 2), false);
        assertEquals("tip: 上游源单不一致，无法下推采购订单", view.record().get(1));
        // Row 1 alone has nothing wrong, so the operation is left uncancelled.
        view = view(0);
        args = new BeforeDoOperationEventArgs(view);
        new SrcContractToXhOrderValidator().validate(view, args, rows(view, 0), false);
        assertEquals(false, args.isCancel());
    }

    /** The push dialog closes with the data; the integration flow answers from it; the view is refreshed. */
    private List<String> closed(Object callBack, Object validator, Map<String, Object> returnData, int... rows) {
        // The validator is chosen by its runtime type; the callback object is cast to
        // IExtendPlugin and gets a closed event named "push" that carries returnData.
        FormView view = view(rows);
        if (validator instanceof SrcContractToOrderValidator) {
            ((SrcContractToOrderValidator) validator).validate(view, new BeforeDoOperationEventArgs(view));
        } else {
            ((SrcContractToContractValidator) validator).validate(view, new BeforeDoOperationEventArgs(view));
        }
        ((kd.scm.pds.common.extplugin.IExtendPlugin) callBack).callBack(billPlugIn, new ClosedCallBackEvent(view, "push", returnData));
        // Drops entry 0, the selection recorded by view(), so only what the validator and callback
        // recorded remains.
        return view.record().subList(1, view.record().size());
    }

    @Test
    void closeCallBacksReportTheFlowsResult() {
        // Return data with an org key reads as success; every case, success or failure, ends with
        // a refresh.
        assertEquals(List.of("success: 下推eas采购合同成功", "operation refresh: success"),
                closed(new SrcContractToEasContractCloseCallBack(), new SrcContractToContractValidator(), Map.of("org", 1), 0, 1));
        // An errors map keyed by bill id "1" surfaces its message unchanged.
        assertEquals(List.of("error: 合同编号重复", "operation refresh: success"), closed(new SrcContractToEasContractCloseCallBack(),
                new SrcContractToContractValidator(), Map.of("errors", Map.of("1", "合同编号重复")), 0, 1));
        // A bare error key gives the generic failure text, whatever its value.
        assertEquals(List.of("error: 下推eas采购合同失败，详细信息请登录eas系统查看日志", "operation refresh: success"),
                closed(new SrcContractToEasContractCloseCallBack(), new SrcContractToContractValidator(), Map.of("error", "offline"), 0, 1));
        // For the order callbacks the errors map is keyed by entry id: 104 is row 4, so the
        // message is prefixed with that 1-based row number and ends with CRLF.
        assertEquals(List.of("error: 第4行下推失败物料未审核\r\n", "operation refresh: success"), closed(new SrcContractToEasOrderCloseCallBack(),
                new SrcContractToOrderValidator(), Map.of("errors", Map.of("104", "物料未审核")), 0, 3));
        assertEquals(List.of("success: 下推星空采购订单成功", "operation refresh: success"),
                closed(new SrcContractToOrderCloseCallBack(), new SrcContractToOrderValidator(), Map.of("org", 1), 0, 3));
        // SrcContractToOrderCloseCallBack shows the entry 101 error without a row prefix, though
        // still with CRLF.
        assertEquals(List.of("error: 价格为空\r\n", "operation refresh: success"), closed(new SrcContractToOrderCloseCallBack(),
                new SrcContractToOrderValidator(), Map.of("errors", Map.of("101", "价格为空")), 0, 3));
    }
}
