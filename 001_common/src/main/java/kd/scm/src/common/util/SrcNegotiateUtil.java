/*
 * Provides helpers for negotiation rounds on a sourcing project: status checks against the
 * compare, compete and negotiation bills, lookup of the newest negotiation bill, and building a
 * new round from quote rows selected on a form. The usual path starts with getQuoteData, which
 * groups the grid selection by supplier. createNegotiateBill or setMultiquotecomdata then copies
 * those rows into the bill's entry and saves it. Lookups pick the newest bill by sorting ids in
 * descending order and taking the first row.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 议价的公共方法：议价单(src_negotiatebill)按项目、轮次(turns)保存所选的报价分录
 */
public class SrcNegotiateUtil {

    /**
     * 报价是否已锁定：项目的比价单(与项目同id)已确认(cfmstatus B)
     */
    public static boolean checkCfmStatus(long projectId) {
        // The compare bill is matched by the project id itself, and B is the confirmed status
        // value.
        QFilter qfilter = new QFilter("id", "=", projectId).and("cfmstatus", "=", "B");
        return QueryServiceHelper.exists("src_compare", qfilter.toArray());
    }

    /**
     * 是否已发起多轮竞价：项目已有竞价单(与项目同id)
     */
    public static boolean checkCompeteIsEnd(long projectId) {
        return QueryServiceHelper.exists("src_competebill", new QFilter("id", "=", projectId).toArray());
    }

    /**
     * 议标是否未结束：项目的议价单还未议标开标(isquotebidopen)；isCurrentTurns 只看最新一轮的议价单
     */
    public static boolean checkNegIsEnd(long projectId, boolean isCurrentTurns) {
        DynamicObjectCollection rows = QueryServiceHelper.query("src_negotiatebill", "id,isquotebidopen",
                new QFilter("project.id", "=", projectId).toArray(), "id desc");
        // Rows come newest first, so limit 1 checks only the latest round. The result is true if
        // any checked bill is not yet opened, and false when the project has no negotiation bills.
        return rows.stream().limit(isCurrentTurns ? 1 : rows.size()).anyMatch(row -> !row.getBoolean("isquotebidopen"));
    }

    /**
     * 项目（单据与项目同id）的议价单：最新一轮的议价单；isUnOpen 只取还未议标开标的，没有时为 null
     */
    public static DynamicObject getNegBillObj(DynamicObject billObj, boolean isUnOpen) {
        QFilter filter = new QFilter("project.id", "=", PdsCommonUtils.object2Long(billObj.getPkValue()));
        if (isUnOpen) {
            filter.and("isquotebidopen", "=", false);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_negotiatebill", "id", filter.toArray(), "id desc");
        // The id query finds the newest match, and only that one bill is fully loaded.
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), "src_negotiatebill");
    }

    /**
     * 界面所选的报价分录(entryentity，未选时为全部)，按供应商id分组
     */
    public static Map<String, List<DynamicObject>> getQuoteData(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        int[] selectRows = ((EntryGrid) view.getControl("entryentity")).getSelectRows();
        List<DynamicObject> selected = new ArrayList<>();
        // An empty selection uses every row; otherwise only the selected rows are used, in
        // selection order.
        if (selectRows.length == 0) {
            selected.addAll(rows);
        }
        for (int index : selectRows) {
            selected.add(rows.get(index));
        }
        Map<String, List<DynamicObject>> data = new LinkedHashMap<>();
        for (DynamicObject row : selected) {
            // Grouping keeps suppliers in the order they first appear.
            data.computeIfAbsent(row.getString("supplier.id"), k -> new ArrayList<>()).add(row);
        }
        return data;
    }

    /**
     * 符合条件的最新一张单据，没有则为 null
     */
    public static DynamicObject getQuoteBill(String formId, QFilter qfilter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(formId, "id", qfilter.toArray(), "id desc");
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), formId);
    }

    /**
     * 新建一轮议价单：轮次为原议价单的下一轮(没有原单为第1轮)，议价方式沿用原单；返回新单id，出错时写入 errorMessage
     */
    public static String createNegotiateBill(DynamicObject oldBill, Map<String, List<DynamicObject>> selectData, String formId,
            String projectId, String turns, StringBuilder errorMessage) {
        // An empty selection writes the localized message and returns an empty string without
        // creating a bill.
        if (selectData.isEmpty()) {
            errorMessage.append(ResManager.loadKDString("请选择需要议价的报价分录。", "SrcNegotiateUtil_0", "scm-src-common", new Object[0]));
            return "";
        }
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(formId);
        billObj.set("project", BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(projectId), "src_project"));
        // turns is the previous round number, so 2 gives round 3. The new round comes from this
        // parameter, not from oldBill.
        billObj.set("turns", String.valueOf(PdsCommonUtils.object2Long(turns) + 1));
        // Without an earlier bill, the online negotiation type is used.
        billObj.set("negotiatetype", oldBill == null ? SrcNegotiatetypeEnums.ONLINE.getValue() : oldBill.getString("negotiatetype"));
        billObj.set("isreplenish", "0");
        billObj.set("isquotebidopen", false);
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        billObj.set("bizstatus", BillStatusEnum.SAVE.getVal());
        setMultiquotecomdata(billObj, selectData);
        // The id is read after setMultiquotecomdata has saved the bill.
        return billObj.getString("id");
    }

    /**
     * 把所选报价分录加到议价单上(已有的来源分录不重复加)，保存议价单
     */
    public static void setMultiquotecomdata(DynamicObject billObj, Map<String, List<DynamicObject>> selectData) {
        DynamicObjectCollection entryRows = billObj.getDynamicObjectCollection("entryentity");
        // Seeding the set with the existing srcentryid values lets Set.add reject both rows
        // already on the bill and repeats within the selection.
        Set<Long> srcEntryIds = entryRows.stream().map(row -> row.getLong("srcentryid")).collect(Collectors.toSet());
        for (List<DynamicObject> rows : selectData.values()) {
            for (DynamicObject row : rows) {
                if (!srcEntryIds.add(row.getLong("srcentryid"))) {
                    continue;
                }
                DynamicObject entryRow = entryRows.addNew();
                // Every property except id and seq is copied, so the new row keeps its own
                // identity and sequence.
                row.values().forEach((property, value) -> {
                    if (!"id".equals(property) && !"seq".equals(property)) {
                        entryRow.set(property, value);
                    }
                });
            }
        }
        // The whole bill is saved even when no row was added.
        SaveServiceHelper.save(new DynamicObject[] {billObj});
    }

    /**
     * 复制多选基础资料字段：目标行该字段的行换成来源行所选的基础资料(fbasedataid)
     */
    public static void setFJVal(DynamicObject targetRow, DynamicObject sourceRow, String field) {
        DynamicObjectCollection targetValues = targetRow.getDynamicObjectCollection(field);
        // Clearing first makes this a replacement, not a merge; an empty source leaves the field
        // empty.
        targetValues.clear();
        for (DynamicObject sourceValue : sourceRow.getDynamicObjectCollection(field)) {
            targetValues.addNew().set("fbasedataid", sourceValue.get("fbasedataid"));
        }
    }
}
