/*
 * Writes the bill's supplier entry rows back to the bid-opening supplier records. process loads
 * the records whose billid is the current bill's id and indexes them by their own id. Each entry
 * row then finds its record through its srcentryid. A matched record takes the row's values. An
 * unmatched row with a supplier becomes a new record tied to the bill. An unmatched row without a
 * supplier is dropped. Every touched record is saved in one batch at the end.
 */
package kd.scm.src.formplugin.compext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 保存、提交后回写开标供应商：分录行按来源行id（srcentryid）更新开标供应商（src_bidopensupplier）的供应商、联系人、电话及废标信息，
 * 新增且已选供应商的行生成开标供应商
 */
public class SrcTenderSupplierSaveEntryData implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    /**
     * These keys are used twice: as the columns selected from src_bidopensupplier and as the
     * values copied one by one from entry row to record. A key added here must therefore exist on
     * both entities.
     */
    private static final String[] FIELDS = {"supplier", "linkman", "phone", "isdiscard", "reason"};

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getView().getModel().getDataEntity(true);
        long billId = billObj.getLong("id");
        QFilter qfilter = new QFilter("billid", "=", billId);
        Map<Long, DynamicObject> supplierRowMap = new HashMap<>();
        // Keying the map by record id is what lets an entry row's srcentryid find its record.
        for (DynamicObject supplierRow : BusinessDataServiceHelper.load("src_bidopensupplier", String.join(",", FIELDS), qfilter.toArray())) {
            supplierRowMap.put(supplierRow.getLong("id"), supplierRow);
        }

        List<DynamicObject> saveObjs = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("entryentity")) {
            // A row whose srcentryid names no record of this bill gets null here and goes down the
            // new-record path.
            DynamicObject supplierRow = supplierRowMap.get(row.getLong("srcentryid"));
            if (supplierRow == null) {
                // Blank added rows are skipped, so a grid row with no supplier never produces an
                // empty bid-opening record.
                if (row.getDynamicObject("supplier") == null) {
                    continue;
                }
                supplierRow = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
                // A new record only needs its bill link set here; the copy loop below fills the
                // same five fields as for an existing record.
                supplierRow.set("billid", billId);
            }
            for (String field : FIELDS) {
                supplierRow.set(field, row.get(field));
            }
            saveObjs.add(supplierRow);
        }
        PdsCommonUtils.saveDynamicObjects(saveObjs.toArray(new DynamicObject[0]));
    }
}
