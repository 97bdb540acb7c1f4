/*
 * Runs the two contract price-list push operations through OperationServiceHelper on seeded
 * contracts and compares the error list the operation result returns, in order. The seed is read
 * as a classpath resource, so it does not depend on the working directory.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

/** Contract 1 is in order, 2 has a potential supplier and a lapsed second row, 3 has no formal supplier. */
class ContractPushJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        // Emptying the store first keeps each test on the seeded contracts alone.
        SeedLoader.load(getClass().getResourceAsStream("/contract.json"));
    }

    private static List<String> push(String opKey, Object... ids) {
        // Returns only the errors; an empty list is the passing case.
        return OperationServiceHelper.executeOperate(opKey, "src_contract", ids, OperateOption.create()).getErrors();
    }

    @Test
    void priceListPushChecksDueDatesAndSuppliersRowByRow() {
        assertTrue(push("pushtopricelist", 1L).isEmpty());
        // Contract 1 passes alone, so both errors belong to contract 2, numbered by row within it.
        assertEquals(List.of("第1行供应商为潜在供应商", "第2行数据失效日期需大于等于今天，请调整失效日期后再下推"),
                push("pushtopricelist", 1L, 2L));
        // both lists already generated: the rows after are not looked at
        assertEquals(List.of("单据:HT-003,已生成采购价目表和货源清单"), push("pushtopricelist", 3L));
    }

    @Test
    void easPriceListPushChecksSuppliersThenGeneratedRowsAndPurchaseInfo() {
        assertTrue(push("pushtoeaspricelist", 1L).isEmpty());
        // Contract 2's errors are grouped by check: suppliers, then generated rows, then purchase
        // info, so row 1 appears both first and last.
        assertEquals(List.of("第1行供应商为潜在供应商", "第2行已生成供货价格,无法再次生成",
                "第1行分录物料在物料采购信息中不存在，请先维护物料采购信息再下推供货价格和货源清单。"), push("pushtoeaspricelist", 2L));
        // Contract 3, without a formal supplier, gets one bill-level message and no row messages.
        assertEquals(List.of("先维护正式供应商数据后再关联生成供货价格"), push("pushtoeaspricelist", 3L));
    }
}
