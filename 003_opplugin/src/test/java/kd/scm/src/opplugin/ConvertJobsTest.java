/*
 * Pushes contract 1 to a purchase order through the contract convert plug-in in ConvertHost. It
 * checks the target bill and the last call dispatched to the purchase-order service.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.ConvertHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;
import kd.scm.src.opplugin.convert.SrcContractToPurOrderConvertPlugin;

class ConvertJobsTest {

    @Test
    void contractToPurOrderHandsTheOrdersToThePurchaseServiceAndKeepsWhatComesBack() throws Exception {
        Store.clear();
        SeedLoader.load(getClass().getResourceAsStream("/convert.json"));
        // One contract pushed gives one target order; it takes the contract's billno HT-001, and
        // its first row has material 81.
        List<DynamicObject> targets = ConvertHost.push(new SrcContractToPurOrderConvertPlugin(), "src_contract", "pm_purorderbill", 1L);
        assertEquals(1, targets.size());
        DynamicObject order = targets.get(0);
        assertEquals("pm_purorderbill", order.getDataEntityType().getName());
        assertEquals("HT-001", order.getString("billno"));
        assertEquals(81L, order.getDynamicObjectCollection("entryentity").get(0).getLong("material.id"));
        // calls() keeps every dispatch, so the last one is taken. Its first four elements name the
        // cloud, app, service and method, and element 4 is the argument array, whose first
        // argument is the list of orders.
        Object[] call = DispatchServiceHelper.calls().get(DispatchServiceHelper.calls().size() - 1);
        assertEquals(List.of("scmc", "pm", "PurOrderService", "batchSetPODefValue"), List.of(call[0], call[1], call[2], call[3]));
        // the service got the order, and the bill it gave back is the target now
        assertSame(order, ((List<?>) ((Object[]) call[4])[0]).get(0));
    }
}
