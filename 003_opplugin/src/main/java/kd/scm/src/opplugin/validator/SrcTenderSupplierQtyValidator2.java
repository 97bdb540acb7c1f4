/*
 * Blocks the open or submit operations of a sourcing project when too few valid tendering
 * suppliers remain, measured against the project's minimum invited supplier quantity (biderqty).
 * validate picks the project id, loads supplier rows from either the enrollment table (aptitude
 * audit of supplier type "1") or the bid-open supplier table, and stops early when no rows exist,
 * the source type is price confirmation, or biderqty is not positive. It then routes by managetype
 * to a per-package or a whole-project count. Both routes append to one shared StringBuilder, which
 * validate turns into a failed result only when it is non-empty.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 项目启动打开投标响应、商务、技术标时，中标投标供应商数量，不能小于中标原则最低邀请供应商数量
 */
public class SrcTenderSupplierQtyValidator2 implements ISrcValidator{
    private static final long serialVersionUID = 1L;

    /**
     * @param context 上下文
     */
    @Override
    public void validate(SrcValidatorData context) {
        // With no operation key there is nothing to match, so the validator returns without
        // touching the context.
        String operateKey = context.getOperation();
        if (Objects.isNull(operateKey)) {
            return;
        }
        StringBuilder errMessage = new StringBuilder();
        switch (operateKey) {
            case "allopen":
            case "tecopen":
            case "bizopen":
            case "aptopen":
            case "submit":
                // By default the bill's own primary key is the project id; the supplier selection
                // bill overrides it just below.
                long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
                // For src_supplier_select2 the context bill is replaced by its parent bill
                // (parentid, pentitykey), so every later read of sourcetype, managetype and entity
                // name sees the parent, not the selection bill.
                if("src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())){
                    projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
                    String entityName = context.getBillObj().getString("pentitykey");
                    context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, entityName));
                }
                DynamicObject[] openSuppliers = null;
                if(isEnrollSupplier(context.getBillObj())){
                    openSuppliers = queryEnrollSupplier(projectId);
                }else {
                    openSuppliers = queryOpenSupplier(projectId);
                }
                // Runs before the price-confirmation exemption, so even price-confirmation
                // projects fail when no supplier rows are found.
                if (openSuppliers.length == 0) {
                    context.setMessage(ResManager.loadKDString("最低邀请供应商数量校验：暂无供应商投标，不允许操作。", "SrcTenderSupplierQtyValidator2_4", "scm-src-opplugin", new Object[0]));
                    context.setSucced(false);
                    return;
                }
                // 询价确定源单，不校验
                String sourcetype = context.getBillObj().getString("sourcetype.number");
                if (SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourcetype)) {
                    return;
                }
                // biderqty comes from src_projectf7; a missing record maps to 0 through the
                // Optional, and any value of 0 or less skips the quantity check entirely.
                DynamicObject projectObj = QueryServiceHelper.queryOne("src_projectf7",
                    "biderqty,isbypackage,isbypackage_apt", new QFilter[] {new QFilter("fid", "=", projectId)});
                int biderQty =
                    Optional.ofNullable(projectObj).map(obj -> obj.getInt("biderqty")).orElse(0);
                if (biderQty <= 0) {
                    return;
                }
                String manageType = context.getBillObj().getString("managetype");
                // Types "1" and "3" decide package mode from the data itself; type "2" decides it
                // from the project's package flags.
                switch (manageType) {
                    case "1":
                    case "3":
                        // If at least one row has a package not named "ByItem", counting is per
                        // package over all packages; otherwise distinct suppliers are counted
                        // across the whole project.
                        if (isExistPackage(openSuppliers)) {
                            byPackage(openSuppliers, biderQty, errMessage, null);
                        } else {
                            byProjectAndNoExistPackage(openSuppliers, biderQty, errMessage);
                        }
                        break;
                    case "2":
                        boolean isByPackage = projectObj.getBoolean("isbypackage");
                        // The aptitude audit bill reads its own flag, isbypackage_apt, instead of
                        // isbypackage.
                        if (context.getBillObj().getDataEntityType().getName().equals("src_aptitudeaudit")){
                            isByPackage = projectObj.getBoolean("isbypackage_apt");
                        }
                        if (isByPackage) {
                            // Only packages selected for this operation are counted; a null or
                            // empty set makes byPackage count every package.
                            Set<Long> selectPackageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, context.getBizObject());
                            byPackage(openSuppliers, biderQty, errMessage, selectPackageIds);
                        } else {
                            byPackage(openSuppliers, biderQty, errMessage, null);
                        }
                        break;
                    default:
                        break;
                }
                // The outer case block has no break of its own and falls into this default, which
                // ends the switch either way.
                default:
                    break;
        }
        // When nothing was appended the context is left as it was, so success is not set here.
        if (errMessage.length() > 0) {
            context.setMessage(errMessage.toString());
            context.setSucced(false);
        }
    }

    /**
     * Groups rows by package id and flags a package when its valid tenders (istender true,
     * isdiscard false) are fewer than biderQty, or when it has no tender at all. A package whose
     * tenders were all discarded is not flagged. Example with biderQty 3: package A with 2 valid
     * rows is flagged; B with 0 valid and 1 discarded is not; C with no tendering row is flagged.
     * Rows are counted, not distinct suppliers.
     */
    private void byPackage(DynamicObject[] openSuppliers, int biderQty, StringBuilder errMessage, Set<Long> packageIds) {
        Set<Long> packageSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> groupMap;
        if (CollectionUtils.isEmpty(packageIds)) {
            groupMap = Arrays.stream(openSuppliers).collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        } else {
            groupMap = Arrays.stream(openSuppliers)
                .filter(row -> packageIds.contains(row.getLong("package.id")))
                .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        }
        groupMap.forEach((key, value) -> {
            long count = value.stream()
                .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                .count();
            if (count > 0) {
                if (count < biderQty) {
                    packageSet.add(key);
                }
            } else {
                long discard = value.stream()
                    .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                    .filter(row -> Objects.equals(row.getBoolean("isdiscard"), true))
                    .count();
                if (discard == 0) {
                    packageSet.add(key);
                }
            }
        });
        if (!CollectionUtils.isEmpty(packageSet)) {
            // The message is built only when at least one package was flagged.
            buildMessage(packageSet, openSuppliers, errMessage);
        }
    }

    /**
     * 生成错误信息
     */
    private void buildMessage(Set<Long> packageSet, DynamicObject[] rows, StringBuilder errMessage) {
        // Package names of flagged packages are de-duplicated and joined with commas, so one
        // message line covers all of them.
        String message = Arrays.stream(rows)
            .filter(row -> packageSet.contains(row.getLong("package.id")))
            .map(row -> row.getString("package.packagename"))
            .distinct()
            .collect(Collectors.joining(","));
        if (!StringUtils.isEmpty(message)) {
            errMessage.append(
                String.format(ResManager.loadKDString("%1$s标段有效投标供应商数量少于中标原则的最低邀请供应商数量， 不允许操作", "SrcTenderSupplierQtyValidator2_5", "scm-src-opplugin", new Object[0]),
                    message));
        }
    }

    /**
     * 按项目维度分析， 没有标段
     */
    private void byProjectAndNoExistPackage(DynamicObject[] openSuppliers, int biderQty, StringBuilder errMessage) {
        // Grouping by the supplier string means several rows from one supplier count once; e.g.
        // rows from suppliers S1, S1, S2 give a tender quantity of 2.
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(openSuppliers)
            .filter(row -> Objects.equals(row.getBoolean("istender"), true))
            .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
            .collect(Collectors.groupingBy(row -> row.getString("supplier")));
        int tenderQty = groupMap.size();
        if (tenderQty < biderQty) {
            errMessage.append(
                String.format(ResManager.loadKDString("有效投标供应商数量(%1$s)少于中标原则的最低邀请供应商数量(%2$s)， 不允许操作", "SrcTenderSupplierQtyValidator2_7", "scm-src-opplugin", new Object[0]),
                    tenderQty, biderQty));
        }
    }

    /**
     *
     * 是否存在标段
     */
    private boolean isExistPackage(DynamicObject[] openSuppliers) {
        // A row with a null package never counts as a package, so a set containing only "ByItem"
        // or empty packages is treated as having none.
        return Arrays.stream(openSuppliers).anyMatch(row -> {
            DynamicObject packageObj = row.getDynamicObject("package");
            if (Objects.isNull(packageObj)) {
                return false;
            }
            return !Objects.equals(packageObj.getString("packagename"), "ByItem");
        });
    }

    /**
     * 查询已打开的供应商数据
     */
    private DynamicObject[] queryOpenSupplier(long projectId) {
        // Valid tender suppliers come from the filter built by SupplierUtil for this project; only
        // the listed properties are loaded.
        QFilter qFilters = SupplierUtil.getValidTenderSupplierFilter(projectId, 0l);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_bidopensupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 查询报名供应商数据
     */
    private DynamicObject[] queryEnrollSupplier(long projectId) {
        // Enrollment rows are matched by billid alone, with no validity filter, so discarded or
        // non-tendering rows are still passed on to the counting methods.
        QFilter qFilters = new QFilter("billid","=",projectId);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_enrollsupplier", selectProperties, qFilters.toArray());
    }

    /**
     * Only the two aptitude audit entities with suppliertype "1" read enrollment data; every other
     * bill reads bid-open suppliers.
     */
    private boolean isEnrollSupplier(DynamicObject billObj){
        if("src_aptitudeaudit".equals(billObj.getDataEntityType().getName())||"src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())){
            String suppliertype = billObj.getString("suppliertype");
            if("1".equals(suppliertype))
                return true;
        }
        return false;
    }
}
