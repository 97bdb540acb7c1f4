/*
 * Applies a supplementary-supplier change to its purchase project. For projects with managetype
 * "3", handle first rebuilds the change's own invited-supplier rows from its item-supplier rows
 * and copies each item's supplier set onto the matching project item row. It then adds the
 * change's invited suppliers that the project lacks as new invite and enroll records, adds missing
 * ones as tender suppliers, creates the project's payment entries and logs success. Records are
 * matched across components by a "packageId|supplierId" key, and suppliers without a package fall
 * back to the project's first package so invite and tender records agree.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 补充供应商 变更处理服务
 *
 */
public class SrcBidReplenishSupplierService implements IDataHandleService {
    /**
     * Order matters: the invite rows rebuilt from item suppliers are read back by
     * updateProjectInviteSupplier and updateProjectTenderSupplier, so the rebuild must run first.
     * The returned result is set to success whenever the method returns.
     */
    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject bidChangeObj = handleEvent.getObj();
        String manageType = bidChangeObj.getDynamicObject("project").getString("managetype");
        // Only projects whose managetype is "3" take the item-supplier path; the remaining steps
        // run for every project.
        if("3".equals(manageType)){
            this.createInviteSupplierByItemSupplier(bidChangeObj);
            this.updateProjectItemSupplier(bidChangeObj);
        }
        this.updateProjectInviteSupplier(bidChangeObj);

        this.updateProjectTenderSupplier(bidChangeObj);

        //创建项目的付款分录
        long projectId =  SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        FeeManageUtils.createPaymentEntry(projectId);

        String message = ResManager.loadKDString("变更成功", "SrcBidReplenishSupplierService_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        this.handleLog(handleEvent, message);

        return result;
    }

    /**
     * 根据物料供应商重新生成变更单的邀请供应商
     * 先清空已有的邀请供应商行，再按供应商逐行新增，并保存包号
     *
     * @param bidChangeObj  采购项目变更单
     */
    private void createInviteSupplierByItemSupplier(DynamicObject bidChangeObj) {
        DynamicObject chgItemSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_itemsupplier_chg");
        if(null == chgItemSupObj){
            return;
        }
        DynamicObjectCollection chgItemSupRows = chgItemSupObj.getDynamicObjectCollection("entryentity");
        if(chgItemSupRows == null || chgItemSupRows.size() == 0){
            return;
        }

        DynamicObject chgInviteSupObj = this.getInviteSupplierObj(bidChangeObj);
        if(null == chgInviteSupObj){
            return;
        }
        DynamicObjectCollection chgInviteSupRows = chgInviteSupObj.getDynamicObjectCollection("entrysupplier");
        // Existing invite rows are removed and saved before rebuilding, so the rows created below
        // replace the old list rather than adding to it.
        if(chgInviteSupRows != null && chgInviteSupRows.size() > 0) {
            chgInviteSupRows.removeAll(chgInviteSupRows);
            SaveServiceHelper.save(new DynamicObject[]{chgInviteSupObj});
        }

        // This empty supplier object is only used for its entity type, which load needs to fetch
        // the full supplier records by id.
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        List<DynamicObject> chgInviteSupObjs = new ArrayList(8);
        // Holds "packageId|supplierId" keys across all item rows; supplier 7 on two item rows of
        // package 5 yields "5|7" twice, and the second add returns false so no second row is made.
        Set<String> chgInviteSupKeys = new HashSet(16);
        for (DynamicObject chgItemSupRow : chgItemSupRows) {
            long packageId = chgItemSupRow.getLong("purlist.package.id");
            Set<Long> supplierIdSet = MultiBasedataUtils.getBasedataIdSet(chgItemSupRow,"supplier");
            // One invite row is created per supplier per package. A supplier listed on several
            // item rows of the same package gets only one row.
            DynamicObject[] supplierObjs = BusinessDataServiceHelper.load(supplierIdSet.toArray(new Object[0]), (IDataEntityType) supplierObj.getDataEntityType());
            for (DynamicObject supplier : supplierObjs) {
                if(!chgInviteSupKeys.add(String.valueOf(packageId) + '|' + supplier.getString("id"))){
                    continue;
                }
                //创建邀请供应商
                DynamicObject chgInviteSupRow = BusinessDataServiceHelper.newDynamicObject("src_supplierinvite");
                // Each invite is a separate src_supplierinvite record pointing to the change
                // component's id and the package; all are saved together at the end rather than
                // added to the entry collection.
                SupplierUtil.setInviteSupplierEntry(chgInviteSupRow, supplier, SrmCommonUtil.getPkValue(chgInviteSupObj), packageId);
                chgInviteSupObjs.add(chgInviteSupRow);
            }
        }
        if(chgInviteSupObjs.size() > 0){
            SaveServiceHelper.save(chgInviteSupObjs.toArray(new DynamicObject[chgInviteSupObjs.size()]));
        }
    }

    /**
     * 修改项目：更新现有物料的供应商
     * 包括新增/删除对应物料的供应商
     *
     * @param bidChangeObj  采购项目变更单
     */
    private void updateProjectItemSupplier(DynamicObject bidChangeObj) {
        DynamicObject chgItemSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_itemsupplier_chg");
        if(null == chgItemSupObj){
            return;
        }
        DynamicObjectCollection chgItemSupRows = chgItemSupObj.getDynamicObjectCollection("entryentity");
        if(chgItemSupRows == null || chgItemSupRows.size() == 0){
            return;
        }

        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        DynamicObject proItemSupObj = TemplateUtil.getComponentData(projectObj.getString("id"), "src_itemsupplier");
        if(null == proItemSupObj){
            return;
        }
        DynamicObjectCollection proItemSupRows = proItemSupObj.getDynamicObjectCollection("entryentity");
        if(proItemSupRows == null || proItemSupRows.size() == 0){
            return;
        }

        // Each change row is matched to the project row with the same purlist.id and replaces that
        // row's whole supplier set; change rows with no match are ignored and project rows not in
        // the change keep their suppliers.
        for (DynamicObject chgItemSupRow : chgItemSupRows) {
            long chgPurlistId = chgItemSupRow.getLong("purlist.id");
            for (DynamicObject proItemSupRow : proItemSupRows) {
                if(chgPurlistId == proItemSupRow.getLong("purlist.id")){
                    // 更新物料供应商
                    Set<Long> supplierIds = MultiBasedataUtils.getBasedataIdSet(chgItemSupRow, "supplier");
                    MultiBasedataUtils.setMultiBasedataForEntryRow(proItemSupRow, supplierIds, "supplier");
                    break;
                }
            }
        }
        // The project component is saved once after the loop, even when no row matched.
        SaveServiceHelper.save(new DynamicObject[]{proItemSupObj});
    }

    /**
     * 修改项目：更新邀请供应商
     *
     * @param bidChangeObj  采购项目变更单
     */
    private void updateProjectInviteSupplier(DynamicObject bidChangeObj) {
        DynamicObject chgInviteSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_invitesupplier_chg");
        if(null == chgInviteSupObj){
            return;
        }
        DynamicObjectCollection chgInviteSupRows = chgInviteSupObj.getDynamicObjectCollection("entrysupplier");
        if(chgInviteSupRows == null || chgInviteSupRows.size() == 0){
            return;
        }

        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        DynamicObject proInviteSupObj = TemplateUtil.getComponentData(projectObj.getString("id"), "src_supplier_invite");
        if(null == proInviteSupObj){
            return;
        }
        DynamicObjectCollection proInviteSupRows = proInviteSupObj.getDynamicObjectCollection("entrysupplier");
        // Keys of invites the project already has, as "packageId|supplierId", so existing
        // suppliers are skipped.
        Set<String> proInviteSupSet = new HashSet(16);
        if(proInviteSupRows != null && proInviteSupRows.size() > 0){
            proInviteSupSet = proInviteSupRows.stream().map(e -> e.getString("package.id") + '|' + e.getString("supplier.id")).collect(Collectors.toSet());
        }

        QFilter pkgfilter = new QFilter("project.id", "=", SrmCommonUtil.getPkValue(projectObj));
        // The project's packages are read once; a change row without a package (id 0) is assigned
        // the first one returned.
        DynamicObjectCollection pkgRows = QueryServiceHelper.query("src_packagef7", "id", new QFilter[] { pkgfilter });

        List<DynamicObject> proInviteSupObjs = new ArrayList(8);
        List<DynamicObject> proEnrollSupObjs = new ArrayList(8);
        List<String> rowProperties = null;
        Set<String> excludedFields = Collections.emptySet();
        for (DynamicObject chgInviteSupRow : chgInviteSupRows) {
            DynamicObject supplierObj =chgInviteSupRow.getDynamicObject("supplier");
            long packageId = SrmCommonUtil.getPkValue(chgInviteSupRow.getDynamicObject("package"));
            if(packageId == 0 && pkgRows != null && pkgRows.size() > 0){// 非分包默认设置为一个包
                packageId = pkgRows.get(0).getLong("id");
            }
            String key = String.valueOf(packageId) + '|' + supplierObj.getString("id");
            if(proInviteSupSet.contains(key)){// 已存在邀请供应商
                continue;
            }
            // The key is added right away so a supplier listed twice in the change gets only one
            // invite.
            proInviteSupSet.add(key);

            //创建邀请供应商
            DynamicObject proInviteSupRow = BusinessDataServiceHelper.newDynamicObject("src_supplierinvite");
            SupplierUtil.setInviteSupplierEntry(proInviteSupRow, supplierObj, SrmCommonUtil.getPkValue(proInviteSupObj), packageId);
            proInviteSupRow.set("ispuragent", chgInviteSupRow.get("ispuragent"));// 代采标识
            proInviteSupRow.set("isfeeagent", chgInviteSupRow.get("isfeeagent"));// 服务费标识

            // Supplier users are copied only when the change row has some.
            DynamicObjectCollection rows = chgInviteSupRow.getDynamicObjectCollection("supplieruser");
            if(null != rows && rows.size() > 0){
                MultiBasedataUtils.setMultiBasedataForObject(proInviteSupRow, rows, "supplieruser");
            }

            //创建报名供应商
            DynamicObject proEnrollSupRow = BusinessDataServiceHelper.newDynamicObject("src_enrollsupplier");
            // The property list is read from the first new enroll row and reused for the rest,
            // since every row is a src_enrollsupplier.
            if(null == rowProperties){
                rowProperties = DynamicObjectUtil.getDynamicAllProperties(proEnrollSupRow);
            }
            // The enroll row is filled from the finished invite row with no excluded fields, so
            // this must run after the flags and users are set.
            PdsCommonUtils.copyDynamicObjectValue(proInviteSupRow, proEnrollSupRow, rowProperties, excludedFields, -1);

            proInviteSupObjs.add(proInviteSupRow);
            proEnrollSupObjs.add(proEnrollSupRow);
        }
        // Invites and enroll records are saved only when at least one supplier is new, invites
        // first.
        if(proInviteSupObjs.size() > 0){
            SaveServiceHelper.save(proInviteSupObjs.toArray(new DynamicObject[proInviteSupObjs.size()]));
            SaveServiceHelper.save(proEnrollSupObjs.toArray(new DynamicObject[proEnrollSupObjs.size()]));
        }
    }

    /**
     * 修改项目：更新投标供应商
     *
     * @param bidChangeObj  采购项目变更单
     */
    private void updateProjectTenderSupplier(DynamicObject bidChangeObj) {
        // 补充供应商后，同步新增项目的投标供应商，已存在的不重复添加
        DynamicObject inviteSupplierObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_invitesupplier_chg");
        if(null == inviteSupplierObj){
            return;
        }
        DynamicObjectCollection supplierRows = inviteSupplierObj.getDynamicObjectCollection("entrysupplier");
        if(supplierRows == null || supplierRows.size() == 0){
            return;
        }

        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        QFilter tenderQFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(projectObj));
        // Existing tender suppliers are read from src_bidopensupplier rows whose billid is the
        // project id, keyed the same way as invites.
        DynamicObjectCollection tenderSupRows = QueryServiceHelper.query("src_bidopensupplier",
                "package.id,supplier.id", tenderQFilter.toArray());
        Set<String> proTenderSupSet = tenderSupRows.stream().map(e -> e.getString("package.id") + '|' + e.getString("supplier.id")).collect(Collectors.toSet());
        DynamicObjectCollection newSupplierRows = new DynamicObjectCollection();
        DynamicObjectCollection pkgRows = QueryServiceHelper.query("src_packagef7", "id", new QFilter[] {new QFilter("project.id", "=", SrmCommonUtil.getPkValue(projectObj))});
        for (DynamicObject supplierRow : supplierRows) {
            // A row without a package gets the first package set on the change row itself, so its
            // key matches the one used for invite records.
            if (supplierRow.getLong("package.id") == 0 && pkgRows.size() > 0) {// 非分包默认设置为一个包，与邀请供应商一致
                supplierRow.set("package", BusinessDataServiceHelper.loadSingle(pkgRows.get(0).get("id"), "src_packagef7"));
            }
            String key = supplierRow.getString("package.id") + '|' + supplierRow.getString("supplier.id");
            // Set.add returns false for a key already present, which drops both existing tender
            // suppliers and duplicates within the change.
            if(proTenderSupSet.add(key)){// 新增投标供应商行
                newSupplierRows.add(supplierRow);
            }
        }
        if(newSupplierRows.size() > 0){
            List<DynamicObject> objList = new ArrayList<>(8);
            // The project is reloaded in full, and isneedinvite on its sourcing type is set to
            // false only on this loaded copy, which goes to createTenderSupEntry but is not saved
            // here; only the objects added to objList are saved.
            projectObj = BusinessDataServiceHelper.loadSingle(bidChangeObj.getDynamicObject("project").getPkValue(),"src_project");
            DynamicObject srcType = projectObj.getDynamicObject("srctype");
            if (Objects.nonNull(srcType)) {
                srcType.set("isneedinvite", false);
            }

            SrcPurListUtil.createTenderSupEntry(projectObj, newSupplierRows, objList);
            if(objList.size() > 0){
                SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * 获取邀请供应商对象，不存在时新建
     *
     * @param bidChangeObj  采购项目变更单
     */
    private DynamicObject getInviteSupplierObj(DynamicObject bidChangeObj) {
        DynamicObject chgInviteSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_invitesupplier_chg");
        if(null == chgInviteSupObj){
            // A missing change component is created under src_bidchange for this change's id, so
            // the rebuild has a component to fill instead of stopping.
            chgInviteSupObj = TemplateUtil.createCompData("src_bidchange", SrmCommonUtil.getPkValue(bidChangeObj), "src_invitesupplier_chg");
        }
        return chgInviteSupObj;
    }

    /**
     * Writes the given message to the change log through SrcBidChangeUtil for the event's change
     * object.
     */
    public void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }

}
