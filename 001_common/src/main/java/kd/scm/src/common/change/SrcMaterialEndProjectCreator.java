/*
 * Turns the rows of a material termination change that are marked for re-sourcing into new
 * sourcing projects, each with its own purchase lists. handle loads the change's "src_materialend"
 * component data and groups the rows whose issource flag is set by sourcing type id. For each
 * group, createProject saves a new project that copies header fields from the change's project.
 * writeBackProject then stamps that project's id on the matching change rows. createPurlist clones
 * each original purchase list the group refers to, keeping only the selected entries. The change
 * data is saved once, after every group, so all written-back project ids persist together.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcProjectUtil;

public class SrcMaterialEndProjectCreator implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    /**
     * 1、获取物料终止变更数据中需重新寻源的行，按寻源类型分组； 2、依次为每组创建一个新的寻源立项单，和对应采购清单；
     */
    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        // Loaded by the change bill's id as a string; this is the object saved at the end, so
        // edits made through chgEntryRows are what get persisted.
        DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialend");
        DynamicObjectCollection chgEntryRows = endChgObj.getDynamicObjectCollection("entryentity");
        // 按寻源类型分组
        Map<Long, List<DynamicObject>> srcFlowEntryMap = this.getSrcFlowEntryMap(chgEntryRows);
        // When no row is marked for re-sourcing, the method returns before setting success or a
        // message and without saving anything.
        if (null == srcFlowEntryMap || srcFlowEntryMap.size() == 0) {
            return result;
        }
        // One project per sourcing type: rows with srctype ids 101, 101 and 202 give two projects,
        // the first covering two rows.
        for (Map.Entry<Long, List<DynamicObject>> entry : srcFlowEntryMap.entrySet()) {
            //创建一个新的寻源立项单
            DynamicObject projectObj = this.createProject(bidChangeObj, entry.getKey(), entry.getValue());
            // The project id is written back and purchase lists are built only for a project that
            // was actually produced.
            if (null != projectObj) {
                // 把寻源立项单的id写回变更数据
                this.writeBackProject(chgEntryRows, entry.getValue(), SrmCommonUtil.getPkValue(projectObj));
                // 创建新的采购清单
                this.createPurlist(projectObj, entry.getValue());
            }
        }
        // A single save after the loop persists the project ids written into every group's rows.
        PdsCommonUtils.saveDynamicObjects(endChgObj);
        String message = ResManager.loadKDString("变更成功", "SrcMaterialEndProjectCreator_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * 创建寻源立项单
     * 
     * @param bidChangeObj
     * @param srctypeId    寻源类型id
     * @param rows
     * @return
     */
    protected DynamicObject createProject(DynamicObject bidChangeObj, long srctypeId, List<DynamicObject> rows) {
        // All rows in the group share one srctype id, so the first row's sourcetype number applies
        // to the whole group; the new bill id is created for it and then loaded for filling.
        String sourcetype = rows.get(0).getDynamicObject("srctype").getString("sourcetype.number");
        long projectId = SrcProjectUtil.createNewBillId("src_project", sourcetype, srctypeId);
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        DynamicObject preProjectObj = bidChangeObj.getDynamicObject("project");

        // 复制源项目的原有信息
        projectObj.set("bidname", rows.get(0).getString("bidname"));
        projectObj.set("org", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("org")));
        projectObj.set("source", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("source")));
        projectObj.set("scene", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("scene")));
        projectObj.set("currency", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("currency")));
        projectObj.set("biztype", preProjectObj.getString("biztype"));
        projectObj.set("taxtype", preProjectObj.getString("taxtype"));
        projectObj.set("tendertype", preProjectObj.getString("tendertype"));
        // The new project starts at the project business node, looked up by its number.
        projectObj.set("currentnode",
                PdsCommonUtils.getBasedataIdByNumber("pds_biznode", PdsBizNodeEnums.PROJECT.getValue()));
        // 创建人使用原变更单的创建人
        projectObj.set("creator", bidChangeObj.getLong("creator.id"));
        projectObj.set("projectcreator", bidChangeObj.getLong("creator.id"));
        // Saved here so that its primary key exists before the caller writes it back and links
        // purchase lists to it.
        PdsCommonUtils.saveDynamicObjects(projectObj);
        return projectObj;
    }

    /**
     * 把新创建的寻源立项单id回写给已分组的变更单据体行
     * 
     * @param endChgRows 变更单上的单据体行集合
     * @param rows       已分组的变更单据体行集合
     * @param projectId  寻源立项单ID
     */
    protected void writeBackProject(DynamicObjectCollection endChgRows, List<DynamicObject> rows, long projectId) {
        // Change rows are matched to group rows by entry id. Every match gets the same project id,
        // and unmatched rows keep their current project.
        for (DynamicObject endChgRow : endChgRows) {
            for (DynamicObject row : rows) {
                if (endChgRow.getLong("id") == row.getLong("id")) {
                    endChgRow.set("project", projectId);
                }
            }
        }
    }

    /**
     * 创建新的采购清单，并根据原采购清单信息赋值
     * 
     * @param projectObj
     * @param srcflowRows
     */
    protected void createPurlist(DynamicObject projectObj, List<DynamicObject> srcflowRows) {
        // These fields are not copied from the old entry. project, purlist and entrystatus are set
        // explicitly below. The others are left unset on the new entry.
        Set<String> excludedFields = new HashSet(8);

        excludedFields.add("project");
        excludedFields.add("package");
        excludedFields.add("purlist");
        excludedFields.add("entrystatus");
        excludedFields.add("parentid");
        excludedFields.add("purlistentry_supfj");
        List<DynamicObject> newBillList = new ArrayList(4);

        // Each original purchase list bill becomes one new bill: rows pointing at entries of bills
        // 5 and 5 and 9 produce two new bills.
        Map<Long, List<DynamicObject>> purlistMap = srcflowRows.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("purlist.billid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : purlistMap.entrySet()) {
            // compkey is the entity number used to load the original bill. A blank value skips
            // that bill entirely.
            String compkey = entry.getValue().get(0).getString("purlist.compkey.number");
            if (StringUtils.isBlank(compkey)) {
                continue;
            }
            DynamicObject previousBillObj = this.getPreviousBillObj(entry.getKey(), compkey);
            if (null == previousBillObj) {
                continue;
            }

            // A deep clone gets a fresh primary key, so it saves as a new bill instead of
            // overwriting the original, and parentid ties it to the new project.
            DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(previousBillObj, true, true);
            PdsCommonUtils.setPrimaryKey(newBillObj);
            newBillObj.set("parentid", projectObj.getLong("id"));
            // 获取到单据体属性
            DynamicObjectCollection newEntryObjs = newBillObj.getDynamicObjectCollection("entryentity");
            if (newEntryObjs.size() == 0) {
                continue;
            }
            // The property list must be read from an existing entry before the clear, because
            // afterwards the collection has no entry to read it from.
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties((DynamicObject) newEntryObjs.get(0));
            // Cleared so the new bill holds only the entries selected in this change, not every
            // entry of the original.
            newEntryObjs.clear();
            // 新复制创建一个采购清单
            newBillList.add(newBillObj);
            Map<Long, DynamicObject> previousEntryMap = this.getPreviousEntryMap(previousBillObj);
            if (null == previousEntryMap || previousEntryMap.size() == 0) {
                continue;
            }
            // Numbering restarts at 1 for each new bill, and a skipped row uses no number: rows A,
            // B, C with B missing from the original give seq 1 and 2.
            int seq = 1;
            for (DynamicObject row : entry.getValue()) {
                // purlist.id on the change row is the original entry id, the key of
                // previousEntryMap.
                long entryId = row.getLong("purlist.id");
                DynamicObject previousEntryObj = previousEntryMap.get(entryId);
                if (null == previousEntryObj) {
                    continue;
                }
                DynamicObject newEntryObj = newEntryObjs.addNew();
                PdsCommonUtils.setPrimaryKey(newEntryObj);
                PdsCommonUtils.copyDynamicObjectValue(previousEntryObj, newEntryObj, properties, excludedFields, seq++);
                // The purlist field points at the new entry's own primary key, not at the original
                // entry.
                newEntryObj.set("purlist", newEntryObj.getPkValue());
                newEntryObj.set("project", projectObj.getPkValue());
                newEntryObj.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
                // Quantity comes from the change row, not from the original entry.
                newEntryObj.set("qty", row.get("qty"));
                //复制附件
                newEntryObj.set("purlistentry_fj", PdsCommonUtils.cloneAttachment(previousEntryObj, "purlistentry_fj"));
            }

        }
        // Every new bill built in the loop is saved in one call.
        PdsCommonUtils.saveDynamicObjects(newBillList);
    }

    // 筛选需重新寻源的变更单据体行，按寻源类型id分组
    private Map<Long, List<DynamicObject>> getSrcFlowEntryMap(DynamicObjectCollection chgEntryRows) {
        // Rows with issource unset are dropped. With no rows left the map is empty and handle
        // stops early.
        Map<Long, List<DynamicObject>> chgEntryMap = chgEntryRows.stream()
                .filter(e -> e.getBoolean("issource"))
                .collect(Collectors.groupingBy(e -> e.getLong("srctype.id")));
        return chgEntryMap;
    }

    // 根据原采购清单id，获取原采购清单数据
    private DynamicObject getPreviousBillObj(long billId, String compkey) {
        // The existence check means a bill that no longer exists yields null, and its group is
        // skipped instead of being loaded.
        if (QueryServiceHelper.exists(compkey, billId)) {
            return BusinessDataServiceHelper.loadSingle(billId, compkey);
        }
        return null;
    }

    // 原采购清单数据，构造以分录id为Key的采购清单单据体集合
    private Map<Long, DynamicObject> getPreviousEntryMap(DynamicObject previousBillObj) {
        DynamicObjectCollection rows = previousBillObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            // A bill with no entries yields an empty map, and the caller then skips its rows.
            return Collections.EMPTY_MAP;
        }
        // Grouping and then taking the first element keeps the first entry for a repeated id
        // instead of throwing on a duplicate key.
        Map<Long, DynamicObject> previousEntryMap = rows.stream().collect(Collectors.groupingBy(e -> e.getLong("id"),
                Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        return previousEntryMap;
    }
}
