/*
 * Reads and updates the flow state stored on a sourcing flow bill. getFlowNodes flattens the
 * main-flow entry rows and their sub-flow rows into one ordered node list. The bill's own node is
 * the first one whose bizobject equals the bill's entity name. Each public method builds that
 * list, finds the bill's node by its index, and reads or writes status fields on the nodes before
 * or after it; field adds the sub prefix for sub-flow rows. updateCurrentNode also loads the
 * project's other flow bills that share this bill's id, copies the node statuses onto them by
 * position, and saves them. The other methods only change the entities passed in and leave saving
 * to the caller.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * 寻源流程（组件模板）单据的公共方法
 *
 * <pre>
 * 流程单据上的流程：主流程分录 entrymainflow（biznode 业务节点、bizobject 节点单据标识、nodename、
 * flowbillstatus 单据状态、flowbizstatus 业务状态、isaudit 是否需要审核），每行下的子流程分录
 * entrysubflow（同名字段加前缀 sub）。流程节点按分录顺序排列：有子流程的主流程行以其子流程行为节点。
 * 单据所在节点是单据标识与其实体相同的节点；上游节点为其前面的节点，下游节点为其后面的节点。
 * 项目的各流程单据与项目同 id。
 * </pre>
 */
public class SrcBidCompTplUtil {

    /**
     * 流程单据列表的公共过滤：流程还未走到的单据（业务状态为未开始）不显示
     *
     * @param entityKey 列表单据标识
     * @return 过滤条件
     */
    public static QFilter getBillListFilter(String entityKey) {
        return new QFilter("bizstatus", "!=", SrcBizStatusEnum.NOTSTART.getVal());
    }

    /**
     * 单据所在节点是否需要审核（需要审核的节点审核后流程才走到下一节点）
     */
    public static boolean isNeedAudit(DynamicObject billObj) {
        DynamicObject node = getCurrFlowEntryNode(billObj);
        // A bill whose entity has no matching node is treated as not needing audit.
        return node != null && node.getBoolean(field(node, "isaudit"));
    }

    /**
     * 按操作更新单据所在节点：单据状态（审核为已审核，否则为暂存）与业务状态（取单据的业务状态）
     */
    public static void updateCurrFlowEntryNode(DynamicObject billObj, Object operationKey) {
        DynamicObject node = getCurrFlowEntryNode(billObj);
        // Bills whose entity has no node in the flow are left unchanged.
        if (node == null) {
            return;
        }
        // Only the audit operation marks the node as audited; any other key, including null,
        // writes the saved status.
        node.set(field(node, "flowbillstatus"), Objects.equals("audit", operationKey)
                ? BillStatusEnum.AUDIT.getVal() : BillStatusEnum.SAVE.getVal());
        node.set(field(node, "flowbizstatus"), billObj.getString("bizstatus"));
    }

    /**
     * 单据所在节点的下一节点改为指定业务状态
     */
    public static void updateNextNode(DynamicObject billObj, Object bizStatus) {
        List<DynamicObject> nodes = getFlowNodes(billObj);
        // getCurrFlowEntryNode returns one of the same row objects that getFlowNodes collects, so
        // indexOf finds its position, or -1 when the bill has no node. Because the list is flat,
        // the next node may be the first sub-flow row of the following main row.
        int index = nodes.indexOf(getCurrFlowEntryNode(billObj));
        // Nothing changes when the bill's node is the last one or is absent.
        if (index >= 0 && index + 1 < nodes.size()) {
            DynamicObject next = nodes.get(index + 1);
            next.set(field(next, "flowbizstatus"), bizStatus);
        }
    }

    /**
     * 单据所在节点的所有下游节点改为指定业务状态
     */
    public static void updateAllChildrenNodes(DynamicObject billObj, Object bizStatus) {
        List<DynamicObject> nodes = getFlowNodes(billObj);
        int index = nodes.indexOf(getCurrFlowEntryNode(billObj));
        // With no node the index is -1, and returning here avoids updating every node in the flow.
        if (index < 0) {
            return;
        }
        // Example: with nodes A, B, C, D and the bill at B, nodes C and D get the status.
        for (DynamicObject child : nodes.subList(index + 1, nodes.size())) {
            child.set(field(child, "flowbizstatus"), bizStatus);
        }
    }

    /**
     * 更新当前节点：流程走到的最后一个节点（处理中或已处理）为单据的当前节点；
     * 再把当前节点与各节点状态写到项目的其他流程单据（子表单），其业务状态改为所在节点的业务状态并保存
     */
    public static void updateCurrentNode(DynamicObject billObj) {
        List<DynamicObject> nodes = getFlowNodes(billObj);
        // Later matches overwrite earlier ones, so the last node in PROCESSING or HANDLED state
        // wins. Example: A handled, B processing, C not started gives B. If no node qualifies,
        // currentnode and currentnodename keep their previous values.
        for (DynamicObject node : nodes) {
            if (isProcessingOrHandled(node)) {
                billObj.set("currentnode", node.get(field(node, "biznode")));
                billObj.set("currentnodename", node.get(field(node, "nodename")));
            }
        }
        String entityKey = billObj.getDataEntityType().getName();
        List<DynamicObject> children = new ArrayList<>();
        for (DynamicObject node : nodes) {
            String bizObject = node.getString(field(node, "bizobject"));
            // The bill's own node is skipped. loadSingle uses this bill's primary key with the
            // node's entity, which relies on flow bills sharing the project id. A null result
            // skips the node.
            DynamicObject child = Objects.equals(entityKey, bizObject) ? null
                    : BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), bizObject);
            if (child == null) {
                continue;
            }
            List<DynamicObject> childNodes = getFlowNodes(child);
            // Statuses are copied by position up to the shorter list, which assumes both bills
            // carry the same flow layout.
            for (int i = 0; i < nodes.size() && i < childNodes.size(); i++) {
                DynamicObject from = nodes.get(i);
                DynamicObject to = childNodes.get(i);
                to.set(field(to, "flowbillstatus"), from.get(field(from, "flowbillstatus")));
                to.set(field(to, "flowbizstatus"), from.get(field(from, "flowbizstatus")));
            }
            // Each other bill's bizstatus becomes the status of its own node in this bill's flow.
            child.set("bizstatus", node.get(field(node, "flowbizstatus")));
            child.set("currentnode", billObj.get("currentnode"));
            child.set("currentnodename", billObj.get("currentnodename"));
            children.add(child);
        }
        // Only the other bills are saved here; the changes to billObj itself are left for the
        // caller to save.
        SaveServiceHelper.save(children.toArray(new DynamicObject[0]));
    }

    /**
     * 处理中或已处理节点的单据标识
     */
    public static List<String> getProcessingOrHandledBizObjs(DynamicObject billObj) {
        List<String> bizObjs = new ArrayList<>();
        for (DynamicObject node : getFlowNodes(billObj)) {
            if (isProcessingOrHandled(node)) {
                bizObjs.add(node.getString(field(node, "bizobject")));
            }
        }
        return bizObjs;
    }

    /**
     * 第一个未处理的上游节点，没有则为 null
     */
    public static DynamicObject getUnHandledParentNode(DynamicObject billObj) {
        List<DynamicObject> nodes = getFlowNodes(billObj);
        int index = nodes.indexOf(getCurrFlowEntryNode(billObj));
        // Math.max turns a missing node (index -1) into an empty range, so null is returned.
        for (DynamicObject parent : nodes.subList(0, Math.max(index, 0))) {
            if (!SrcBizStatusEnum.HANDLED.getVal().equals(parent.getString(field(parent, "flowbizstatus")))) {
                return parent;
            }
        }
        return null;
    }

    /**
     * 第一个已处理的下游节点，没有则为 null
     */
    public static DynamicObject getHandledChildNode(DynamicObject billObj) {
        List<DynamicObject> nodes = getFlowNodes(billObj);
        int index = nodes.indexOf(getCurrFlowEntryNode(billObj));
        // A missing node gives the empty range from size to size, so null is returned.
        for (DynamicObject child : nodes.subList(index < 0 ? nodes.size() : index + 1, nodes.size())) {
            if (SrcBizStatusEnum.HANDLED.getVal().equals(child.getString(field(child, "flowbizstatus")))) {
                return child;
            }
        }
        return null;
    }

    /**
     * 单据的流程中是否有该单据标识的节点
     *
     * @param billObj   流程单据，如寻源项目
     * @param entityKey 节点单据标识，如 src_bidassess
     */
    public static boolean hasNode(DynamicObject billObj, String entityKey) {
        for (DynamicObject node : getFlowNodes(billObj)) {
            if (Objects.equals(entityKey, node.getString(field(node, "bizobject")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 流程节点：主流程分录行，有子流程的主流程行换为其子流程分录行
     */
    private static List<DynamicObject> getFlowNodes(DynamicObject billObj) {
        List<DynamicObject> nodes = new ArrayList<>();
        // Example: main rows M1 (no sub rows), M2 (sub rows S1, S2) and M3 give the nodes M1, S1,
        // S2, M3.
        for (DynamicObject mainRow : billObj.getDynamicObjectCollection("entrymainflow")) {
            DynamicObjectCollection subRows = mainRow.getDynamicObjectCollection("entrysubflow");
            if (subRows.isEmpty()) {
                nodes.add(mainRow);
            } else {
                nodes.addAll(subRows);
            }
        }
        return nodes;
    }

    /**
     * 单据所在节点：单据标识与单据实体相同的节点，没有则为 null
     */
    private static DynamicObject getCurrFlowEntryNode(DynamicObject billObj) {
        String entityKey = billObj.getDataEntityType().getName();
        for (DynamicObject node : getFlowNodes(billObj)) {
            if (Objects.equals(entityKey, node.getString(field(node, "bizobject")))) {
                return node;
            }
        }
        return null;
    }

    private static boolean isProcessingOrHandled(DynamicObject node) {
        String bizStatus = node.getString(field(node, "flowbizstatus"));
        return SrcBizStatusEnum.PROCESSING.getVal().equals(bizStatus) || SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus);
    }

    /**
     * 节点字段名：子流程分录的字段加前缀 sub
     */
    private static String field(DynamicObject node, String name) {
        // Example: on a sub-flow row, flowbizstatus becomes subflowbizstatus.
        return node.getDataEntityType() instanceof SubEntryType ? "sub" + name : name;
    }
}
